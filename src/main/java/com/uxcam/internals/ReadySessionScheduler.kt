/*
 * Decides whether one upload session is ready and, if so, schedules its upload. processSession
 * imports the session into the SessionStateManager, stops unless it has a backend id, refreshes
 * timeoutMs from the TimeoutSource, flags a timed-out video session as needing upload and bails
 * out when the wall clock is behind lastUpdated. When data and any video are ready and the status
 * is not already SCHEDULED, IN_PROGRESS or COMPLETED, it marks READY, schedules through
 * UploadScheduler's legacy delegate or WorkManager wrapper, and records SCHEDULED or READY from
 * the result. It then writes the state manager's copy back to the manifest files.
 */
package com.uxcam.internals

import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util

internal class ReadySessionScheduler(
    private val sessionStore: SessionStateManager,
    private val clock: TimeoutSource
) {

    fun processSession(session: UploadSession?) {
        // A null session is ignored with no side effects.
        session ?: return
        
        // Ensure session is in state manager
        sessionStore.importManifest(UploadManifest.fromSession(session))
        
        val sessionId = session.localSessionId
        // Guard: do not proceed without a valid backend session id
        val backendId = session.backendSessionId
        // Returns before any ManifestFiles write, so the session was only imported into the state
        // manager.
        if (backendId.isNullOrEmpty()) return
        
        // Update timeout from clock
        session.timeoutMs = clock.getTime()
        
        // Check if session has timed out
        if (session.hasVideo && !session.videoReady) {
            val sessionAge = System.currentTimeMillis() - session.createdAt
            // Example: createdAt 1,000 and now 7,000 give an age of 6,000; with timeoutMs 5,000
            // the session is flagged, while a timeoutMs of 0 or less never flags it.
            if (sessionAge > session.timeoutMs && session.timeoutMs > 0) {
                // Mark session as needing upload
                ManifestFiles.setNeedsUpload(session.localSessionId)
            }
        }
        
        // Handle clock skew - if system time before last updated, reload
        val now = System.currentTimeMillis()
        // A lastUpdated of 0 skips this check; otherwise the state manager's copy is saved as is
        // and nothing is scheduled this round.
        if (session.lastUpdated != 0L && now < session.lastUpdated) {
            val refreshed = sessionStore.loadSession(sessionId)
            if (refreshed != null) {
                ManifestFiles.saveManifest(refreshed)
            }
            return
        }
        
        // Check if both data and video (if present) are ready, and we have a backend id
        if (session.dataReady && (session.videoReady || !session.hasVideo)) {
            // The status test keeps a session that is already scheduled, uploading or completed
            // from being scheduled again.
            if (session.hasBackendSessionId() && 
                session.status != SessionStatus.SCHEDULED && 
                session.status != SessionStatus.IN_PROGRESS &&
                session.status != SessionStatus.COMPLETED) {
            
            // Mark session as ready
            sessionStore.updateStatus(sessionId, SessionStatus.READY)
            
            // Schedule via the legacy delegate or WorkManager, whichever is set up
            val appContext = Util.getCurrentApplicationContext()
            // Without an application context nothing is scheduled and the status stays READY.
            if (appContext != null) {
                val legacyDelegate = UploadScheduler.legacyDelegate
                // An existing legacy delegate takes priority over the WorkManager wrapper.
                val scheduleResult = if (legacyDelegate != null) {
                    // Legacy delegate is set up
                    legacyDelegate.schedule(appContext, sessionId)
                } else {
                    val workManagerWrapper = UploadScheduler.workManagerWrapper
                    if (workManagerWrapper != null) {
                        // WorkManager is available
                        val result = workManagerWrapper.enqueueUpload(sessionId)
                        // Any non-success result switches UploadScheduler to a new LegacyScheduler
                        // for all later calls, then retries this session once through it.
                        if (result !is ScheduleSuccess) {
                            // WorkManager failed - switch to legacy
                            val errorMsg = when (result) {
                                is ScheduleFailure -> result.exception.message ?: "unknown"
                                else -> "unknown"
                            }
                            Verbose.debugW("[SCHEDULER] WorkManager enqueue failed, switching to legacy: $errorMsg")
                            UploadScheduler.workManagerAvailable = false
                            UploadScheduler.workManagerWrapper = null
                            UploadScheduler.legacyDelegate = LegacyScheduler(appContext)
                            // Retry with legacy
                            val retryDelegate = UploadScheduler.legacyDelegate
                            if (retryDelegate != null) {
                                retryDelegate.schedule(appContext, sessionId)
                            } else {
                                ScheduleFailure(
                                    java.lang.IllegalStateException("WorkManager scheduling failed and no legacy delegate available")
                                )
                            }
                        } else {
                            result
                        }
                    } else {
                        // Neither is set up
                        Verbose.debugW("[SCHEDULER] Not initialized, attempting initialization")
                        // Try to initialize
                        UploadScheduler.initialize(appContext)
                        
                        // After initialize the legacy delegate is preferred again; with neither
                        // set the result is a failure.
                        val initializedDelegate = UploadScheduler.legacyDelegate
                        if (initializedDelegate != null) {
                            initializedDelegate.schedule(appContext, sessionId)
                        } else {
                            val wrapper = UploadScheduler.workManagerWrapper
                            if (wrapper != null) {
                                wrapper.enqueueUpload(sessionId)
                            } else {
                                ScheduleFailure(
                                    java.lang.IllegalStateException("Upload scheduler not properly initialized")
                                )
                            }
                        }
                    }
                }
                
                // Handle schedule result
                when (scheduleResult) {
                    is ScheduleSuccess -> {
                        // Only a ScheduleSuccess moves the session to SCHEDULED, which the status
                        // test above then excludes on later calls.
                        sessionStore.updateStatus(sessionId, SessionStatus.SCHEDULED)
                    }
                    is ScheduleFailure -> {
                        // Scheduling failed - keep status as READY for retry
                        sessionStore.updateStatus(sessionId, SessionStatus.READY)
                        Verbose.debugW(
                            ErrorFormatter.format(
                                scheduleResult.exception,
                                StringBuilder("[UPLOAD-FLOW] Failed to schedule WorkManager upload for session ")
                                    .append(sessionId).append(": ")
                            ),
                            Verbose.LogTag.SESSION_UPLOAD
                        )
                    }
                    else -> {}
                }
            }
            }
        }
        
        // Save updated manifest from state manager
        val updated = sessionStore.loadSession(sessionId)
        // Runs on every path that did not return early, including when nothing was scheduled, so
        // the saved manifest carries any READY or SCHEDULED status set above.
        if (updated != null) {
            ManifestFiles.saveManifest(updated)
        }
    }
}
