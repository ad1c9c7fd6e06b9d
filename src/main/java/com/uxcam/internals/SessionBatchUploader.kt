package com.uxcam.internals

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.FilePath
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.di.ScreenshotModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Processes locally stored pending sessions in **priority order** (most-recent-first)
 * and uploads anything that is ready (has backend ID). Sessions that are not ready
 * are re-verified in the background; after the verification completes, sessions
 * that received a backend ID are uploaded on the callback executor.
 */
internal class SessionBatchUploader(
    sessionStore: SessionStateManager,
    val pendingSessionSource: SessionRecoveryManager,
    val sessionUploader: ReadySessionScheduler,
    val helper: SessionCleaner,
    val backgroundExecutor: ExecutorService,
    callbackExecutor: ScheduledExecutorService,
) {
    /**
     * Set while a batch runs. It is cleared in the finally block of uploadPendingSessions when no
     * verification was handed off. Otherwise applyVerificationResults clears it, or the failure
     * path in scheduleReverification does.
     */
    val uploadInProgress = AtomicBoolean(false)
    val sessionStore: SessionStateManager = sessionStore
    val callbackExecutor: Executor = callbackExecutor

    /* Scans pending sessions, uploads ready ones, verifies the rest, and uploads them when verified. */
    fun uploadPendingSessions() {
        // Prevent multiple simultaneous batch uploads
        if (!uploadInProgress.compareAndSet(false, true)) {
            Verbose.debugW("[BATCH-UPLOAD] Batch upload already in progress, skipping duplicate request", Verbose.LogTag.SESSION_UPLOAD)
            return
        }

        // Declared outside the try so the finally block can tell whether responsibility for
        // clearing the flag passed to the background verification.
        var hasVerificationWork = false
        try {
            Verbose.debugI("[BATCH-UPLOAD] Starting batch processing", Verbose.LogTag.SESSION_UPLOAD)
            sendQueuedCancellations()
            
            // 1. Load all pending sessions.
            val pending = pendingSessionSource.loadPendingSessions()
            Verbose.debugI("[BATCH-UPLOAD] Loaded ${pending.size} pending sessions", Verbose.LogTag.SESSION_UPLOAD)

            // Sort newest → oldest so that the most recent recordings are processed first.
            Collections.sort(pending) { first, second -> compareByRecency(first, second) }
            Verbose.debugD("[BATCH-UPLOAD] Sorted sessions by recency (most recent first)", Verbose.LogTag.SESSION_UPLOAD)

            // 2. Split into ready/not-ready groups, preserving priority order.
            val ready = ArrayList<UploadSession>()
            val unready = ArrayList<UploadSession>()
            // Each session lands in exactly one list, and both lists keep the newest-first order.
            // Ready uploads and later verified uploads therefore also run newest first.
            for (session in pending) {
                if (session.hasBackendSessionId()) {
                    ready.add(session)
                } else if (!session.hasBackendSessionId()) {
                    unready.add(session)
                }
            }
            
            Verbose.debugI("[BATCH-UPLOAD] Ready: ${ready.size}, Need verification: ${unready.size}", Verbose.LogTag.SESSION_UPLOAD)

            // 3. Upload all ready sessions in order.
            Verbose.debugI("[BATCH-UPLOAD] Uploading ${ready.size} ready sessions", Verbose.LogTag.SESSION_UPLOAD)
            for (session in ready) {
                // Runs on the caller's thread. An exception here skips the remaining ready
                // sessions and the verification step, is logged by the catch below, and the flag
                // is still cleared.
                sessionUploader.processSession(session)
            }

            // 4. Trigger background verification for the remaining sessions.
            hasVerificationWork = unready.isNotEmpty()
            if (!hasVerificationWork) {
                Verbose.debugI("[BATCH-UPLOAD] Batch processing complete", Verbose.LogTag.SESSION_UPLOAD)
                // Note: uploadInProgress will be reset in finally block
                return
            }
            scheduleReverification(unready)

            // The method runs to completion; the background verification will
            // apply the results and upload if applicable.
        } catch (t: Exception) {
            Verbose.debugE("$t[BATCH-UPLOAD] Error during batch processing", Verbose.LogTag.SESSION_UPLOAD)
        } finally {
            // Only reset if no verification work was scheduled
            // (If verification was scheduled, it will reset the flag in applyVerificationResults)
            if (!hasVerificationWork) {
                uploadInProgress.set(false)
            }
        }
    }

    /* Sends the cancels queued under cancel_session_ids (backend ID → reason code) in the background; each one the backend takes leaves the queue. */
    fun sendQueuedCancellations() {
        val context = Util.getCurrentApplicationContext() ?: return
        val prefs = PreferencesStore(context)
        val queued = prefs.cancelledSessions
        if (queued.isEmpty()) return
        backgroundExecutor.execute {
            runBlocking {
                for ((backendId, code) in queued) {
                    cancelSessionOnBackend(context, code as Int, backendId as String, { prefs.removeCancelledSession(backendId) }) { e ->
                        Verbose.debugW("[BATCH-UPLOAD] Cancel of session $backendId not sent: ${e.message}", Verbose.LogTag.SESSION_UPLOAD)
                    }
                }
            }
        }
    }

    /* Applies a map of localId → backendId to the provided sessions and updates storage. */
    fun applyBackendSessionIds(sessions: List<UploadSession>, localToBackend: Map<String, String>) {
        for (session in sessions) {
            // Sessions missing from the map, or mapped to null or an empty string, are left
            // unchanged.
            val backendId = localToBackend[session.localSessionId]
            if (!backendId.isNullOrEmpty()) {
                // Track previous state to handle offline counter decrement
                val hadBackendId = session.hasBackendSessionId()
                session.backendSessionId = backendId
                
                // Decrement offline session counter when transitioning from offline to online
                if (!hadBackendId) {
                    // A missing context or a preferences failure only skips the decrement. The
                    // backend ID is still set and the manifest save below still runs.
                    Util.getCurrentApplicationContext()?.let { context ->
                        try {
                            val prefs = PreferencesStore(context)
                            val currentCount = prefs.getInt("current_offline_session_count")
                            // The counter is floored at zero: 3 becomes 2, while 0 stays 0 and
                            // logs a warning.
                            if (currentCount > 0) {
                                val newCount = currentCount - 1
                                prefs.putInt("current_offline_session_count", newCount)
                                Verbose.debugD("Decremented offline count: $currentCount → $newCount")
                            } else {
                                Verbose.debugW("Attempted to decrement offline count below zero")
                            }
                        } catch (e: Exception) {
                            Verbose.debugW("$e[BATCH-UPLOAD] Failed to decrement offline session counter", Verbose.LogTag.SESSION_UPLOAD)
                        }
                    } ?: Verbose.debugW("[BATCH-UPLOAD] Unable to decrement offline counter: context null", Verbose.LogTag.SESSION_UPLOAD)
                }
                
                // Persist to disk manifest
                sessionStore.loadSession(session.localSessionId)?.let { manifest -> ManifestFiles.saveManifest(manifest) }
                Verbose.debugI("[BATCH-UPLOAD] Updated session ${session.localSessionId} with backend ID $backendId", Verbose.LogTag.SESSION_UPLOAD)
            }
        }
    }

    /* Executes the verification on a background executor and then hands the results to the callback executor. */
    fun scheduleReverification(unready: ArrayList<UploadSession>) {
        // Copied on the calling thread so the background task and the callback both work on one
        // fixed list, even if the caller's list changes later.
        val frozenList = ArrayList(unready)
        backgroundExecutor.execute {
            try {
                // Blocks this background thread until re-verification finishes. Failures inside
                // reverifySessions come back as an empty map rather than an exception.
                val verified = reverifySessions(frozenList)
                // Hand the results over to the callback executor.
                callbackExecutor.execute { applyVerificationResults(frozenList, verified) }
            } catch (t: Throwable) {
                // Reset flag if verification fails before scheduling callback
                uploadInProgress.set(false)
                // The flag is cleared before rethrowing so a failed verification does not block
                // later batches.
                throw t
            }
        }
    }

    /* Applies re-verification results and uploads any sessions that now have backend IDs. */
    fun applyVerificationResults(frozen: List<UploadSession>, localToBackend: Map<String, String>) {
        // Runs on the callback executor. Sessions that already had a backend ID before
        // verification are uploaded again here too.
        try {
            applyBackendSessionIds(frozen, localToBackend)
            for (session in frozen) {
                // Sessions still without a backend ID are skipped in this pass.
                if (session.hasBackendSessionId()) {
                    sessionUploader.processSession(session)
                }
            }
        } catch (t: Exception) {
            Verbose.debugE("$t[BATCH-UPLOAD] Error applying re-verification results", Verbose.LogTag.SESSION_UPLOAD)
        } finally {
            // Always reset flag, even if exception occurs
            uploadInProgress.set(false)
        }
    }

    companion object {
        /* Compares two sessions by recency (newest first). */
        fun compareByRecency(first: UploadSession, second: UploadSession): Int {
            val thisTime = first.createdAt
            val otherTime = second.createdAt
            // Arguments are reversed so the larger createdAt sorts first: createdAt 200 against
            // 100 gives -1, placing the 200 session ahead.
            return java.lang.Long.compare(otherTime, thisTime)
        }

        /* If the session already has a backend ID, enqueue a permanent cancellation to avoid wasting resources. */
        fun enqueueSessionCancellation(session: UploadSession) {
            // Sessions never assigned a backend ID are ignored.
            if (!session.hasBackendSessionId()) return
            try {
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                }
                val components = RecordingComponents.INSTANCE!!
                // The cancellation is recorded only when a metrics collector is present.
                if (components.getEnvironmentProvider() != null) {
                    if (RecordingComponents.INSTANCE == null) {
                        RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                    }
                    val backendId = session.backendSessionId
                    val prefs = PreferencesStore(Util.getCurrentApplicationContext())
                    // The cancellation is stored in preferences under the backend ID.
                    if (backendId != null) {
                        prefs.addCancelledSession(backendId, 1)
                    }
                }
            } catch (t: Exception) {
                Verbose.debugW("$t[OFFLINE-PURGE] Failed to enqueue cancellation for session ${session.localSessionId}", Verbose.LogTag.SESSION_UPLOAD)
            }
        }

        /* Runs a background re-verification pass for the given sessions and returns a map localId -> backendId. */
        fun reverifySessions(sessions: List<UploadSession>): Map<String, String> {
            return try {
                val ctx = Util.getCurrentApplicationContext()
                // Without a context nothing is verified, and the caller gets an empty map, so no
                // session gains a backend ID.
                if (ctx == null) {
                    Verbose.debugW("[BATCH-UPLOAD] Cannot re-verify: no application context", Verbose.LogTag.SESSION_UPLOAD)
                    return emptyMap()
                }
                val appKeys = KnownAppKeys.load()
                // Uses the last entry of KnownAppKeys. An empty list or an empty key ends
                // re-verification with an empty map.
                val appKey = if (appKeys.isEmpty()) null else appKeys[appKeys.size - 1]
                if (appKey.isNullOrEmpty()) {
                    Verbose.debugW("[BATCH-UPLOAD] Cannot re-verify: no app key", Verbose.LogTag.SESSION_UPLOAD)
                    return emptyMap()
                }
                // Construct the verification pipeline.
                val envChecker = EnvironmentDetector()
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                }
                val comps = RecordingComponents.INSTANCE!!
                val globalConfig: UXConfigHolder = comps.getSettingsStore()
                val hostUrl: String = FilePath.getRootUrl(true)
                val requestFactory = SessionContextBuilder(ctx, globalConfig, envChecker, hostUrl, null)
                val nwConnector = ApiServiceProvider()
                val appInfoFactory = AppInfoPayloadBuilder(ctx, envChecker, globalConfig)
                val payloadInfo: PayloadRecordParser = PayloadRecordParser(ctx)
                val sessionVerifyFactory = SessionVerifier(
                    ctx,
                    globalConfig,
                    envChecker,
                    nwConnector,
                    appInfoFactory,
                    payloadInfo,
                    requestFactory
                )
                val sessionReverifyFactory = SessionReverifier(ctx, sessionVerifyFactory, requestFactory)
                // runBlocking holds the calling thread, the background executor when reached from
                // scheduleReverification, until the work on Dispatchers.IO returns.
                runBlocking {
                    reverifyInContext(sessionReverifyFactory, appKey, sessions, this)
                } as Map<String, String>
            } catch (t: Exception) {
                // Any exception while building the pipeline or verifying yields an empty map, so
                // callers never see a throw from here.
                Verbose.debugE("$t[BATCH-UPLOAD] Batch re-verification failed", Verbose.LogTag.SESSION_UPLOAD)
                emptyMap()
            }
        }

        /* Runs the re-verification of the given sessions on the IO dispatcher. */
        suspend fun reverifyInContext(
            sessionReverifyFactory: SessionReverifier,
            appKey: String,
            sessions: List<UploadSession>,
            scope: CoroutineScope
        ): Any? {
            // The coroutine result is returned untyped, and reverifySessions casts it to a map of
            // local ID to backend ID.
            return withContext(Dispatchers.IO) { reverifySessions(sessions, sessionReverifyFactory, appKey) }
        }
    }
}
