/*
 * Coordinates the upload life cycle of recorded sessions through one shared instance. Most enqueue
 * methods post work to a single-thread scheduled executor, so the handlers that change
 * sessionStore and manifests run one at a time in submission order. The video and data completion
 * handlers register each file on the session and call startUploads once data is ready and video is
 * either ready or not expected. Upload results either mark the session completed and clean it up,
 * or record the failure and schedule a delayed retry. Cancellation, purging and terminal marking
 * delete a session's files and manifest.
 */
package com.uxcam.internals

import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.FilePath
import com.uxcam.screenaction.utils.Util
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

internal class SessionUploadManager {

    companion object {
        /**
         * Holds the one shared instance, set once through compareAndSet.
         */
        private val sInstance = AtomicReference<SessionUploadManager?>()

        @JvmStatic
        fun getInstance(): SessionUploadManager {
            // Lock-free lazy creation: when two threads race, the one whose compareAndSet fails
            // discards its new instance and returns the stored one, so every caller gets the same
            // object.
            sInstance.get()?.let { return it }
            val instance = SessionUploadManager()
            return if (sInstance.compareAndSet(null, instance)) {
                instance
            } else {
                sInstance.get()!!
            }
        }
    }

    val sessionStore = SessionStateManager()
    private val cleaner: SessionCleaner
    private val retryScheduler: ReadySessionScheduler
    /**
     * Runs every enqueue task and startUploads, and also serves as the dispatcher's callback
     * executor; with one thread, these tasks never overlap.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val uploadDispatcher: SessionBatchUploader
    private val uploadProcessor: SessionRecoveryManager

    init {
        // Used only by the dispatcher, as its background executor.
        val ioExecutor = Executors.newSingleThreadExecutor()
        retryScheduler = ReadySessionScheduler(sessionStore) { 3_600_000L }
        cleaner = SessionCleaner(sessionStore, DebugLogSettings)
        // Built after cleaner and retryScheduler because it takes both; the Runnable lets recovery
        // start uploads through the same executor.
        uploadProcessor = SessionRecoveryManager(
            sessionStore,
            cleaner,
            retryScheduler,
            Runnable { startUploads() }
        )
        // Built last, since it takes uploadProcessor as its pending-session source and
        // retryScheduler as its uploader.
        uploadDispatcher = SessionBatchUploader(
            sessionStore = sessionStore,
            pendingSessionSource = uploadProcessor,
            sessionUploader = retryScheduler,
            helper = cleaner,
            backgroundExecutor = ioExecutor,
            callbackExecutor = scheduler
        )
    }

    fun enqueueVideoProcessingComplete(request: VideoData) {
        scheduler.execute { handleVideoProcessingComplete(request) }
    }

    fun enqueueDataProcessingComplete(data: SessionData) {
        scheduler.execute { handleDataProcessingComplete(data) }
    }

    fun enqueueResumeUploads() {
        scheduler.execute { resumeUploads() }
    }

    fun enqueuePurgePending() {
        scheduler.execute { purgePendingSessions(reportTerminal = true) }
    }

    /**
     * Runs recovery on the caller's thread; enqueueProcessPendingQueue is the variant that runs it
     * on the scheduler.
     */
    fun processPendingQueue() {
        uploadProcessor.recoverCrashedSession()
    }

    fun enqueueResetScheduled() {
        scheduler.execute { resetScheduledSessions() }
    }

    fun enqueueCancelSession(localId: String, reason: Int) {
        scheduler.execute { cancelSession(localId, reason) }
    }

    fun enqueueUploadResult(
        success: Boolean,
        sessionId: String,
        hasDataUploaded: Boolean,
        hasVideoUploaded: Boolean,
        error: String?
    ) {
        scheduler.execute { handleUploadResult(success, sessionId, hasDataUploaded, hasVideoUploaded, error) }
    }

    /**
     * Records a finished video on the session and starts uploads when the session is complete. A
     * missing or empty file is not treated as an error: resetSessionRetry switches the session to
     * data-only, so it can still upload once its data is ready.
     */
    fun handleVideoProcessingComplete(request: VideoData) {
        try {
            val sessionId = request.localSessionId
            // Without an id there is no session to update, so the call is logged and dropped.
            if (sessionId == null || sessionId.isEmpty()) {
                Verbose.debugE(
                    "[UPLOAD-FLOW] BUG: onVideoProcessingComplete called with null/empty localSessionId",
                    Verbose.LogTag.SESSION_UPLOAD
                )
                return
            }

            val session = sessionStore.getOrCreateSession(sessionId)

            val folder = request.sessionFolder
            if (folder != null) {
                session.setSessionFolder(folder)
            }

            val backendId = request.backendSessionId
            if (backendId != null) {
                session.backendSessionId = backendId
            }

            var isEncrypted = request.isEncrypted
            val videoFile = request.file
            // For a null, absent or zero-length file, an existing empty file is deleted so it is
            // not picked up later as the session's video.
            if (videoFile == null || !videoFile.exists() || videoFile.length() <= 0) {
                if (videoFile != null && videoFile.exists()) {
                    videoFile.delete()
                }
                resetSessionRetry(sessionId)
                val reloaded = sessionStore.loadSession(sessionId)
                if (reloaded != null && reloaded.dataReady && (reloaded.videoReady || !reloaded.hasVideo)) {
                    startUploads()
                }
                return
            }

            // The file name wins over the flag: a .zip file is treated as encrypted and anything
            // else as unencrypted. Example: isEncrypted=true with a file named video.mp4 is stored
            // as unencrypted.
            val fileIsZip = videoFile.name.endsWith(".zip")
            if (isEncrypted && !fileIsZip) {
                Verbose.debugE(
                    "[UPLOAD-FLOW] BUG: isEncrypted=true but file is ${videoFile.name} for session $sessionId. " +
                        "Correcting to isEncrypted=false.",
                    Verbose.LogTag.SESSION_UPLOAD
                )
                isEncrypted = false
            } else if (!isEncrypted && fileIsZip) {
                Verbose.debugE(
                    "[UPLOAD-FLOW] BUG: isEncrypted=false but file is ${videoFile.name} for session $sessionId. " +
                        "Correcting to isEncrypted=true.",
                    Verbose.LogTag.SESSION_UPLOAD
                )
                isEncrypted = true
            }
            updateSessionFile(sessionId, videoFile, isEncrypted)

            val refreshed = sessionStore.loadSession(sessionId)
            // Uploads start only when dataReady is true and either videoReady is true or hasVideo
            // is false; the other completion paths use the same test.
            if (refreshed != null && refreshed.dataReady && (refreshed.videoReady || !refreshed.hasVideo)) {
                startUploads()
            }
        } catch (e: Exception) {
            Verbose.debugE(
                e.message + "[UPLOAD-FLOW] Error handling video processing complete for session",
                Verbose.LogTag.SESSION_UPLOAD
            )
        }
    }

    /**
     * Records a finished data file. Unlike a missing video, a missing or empty data file drops the
     * whole session: its files and manifest are deleted and no upload is started.
     */
    fun handleDataProcessingComplete(data: SessionData) {
        try {
            val sessionId = data.localSessionId

            // Folder and backend id are applied before the file check, so they are set even on the
            // deletion path.
            val session = sessionStore.getOrCreateSession(sessionId)

            val folder = data.sessionFolder
            if (folder != null) {
                session.setSessionFolder(folder)
            }

            val backendId = data.backendSessionId
            if (backendId != null) {
                session.backendSessionId = backendId
            }

            val dataFile = data.file
            if (dataFile == null || !dataFile.exists() || dataFile.length() <= 0) {
                if (dataFile != null && dataFile.exists()) {
                    dataFile.delete()
                }
                cleaner.deleteSessionFiles(session)
                sessionStore.deleteManifest(sessionId)
                return
            }

            attachDataFile(
                sessionId = sessionId,
                file = dataFile,
                hasVideo = data.hasVideo
            )

            val refreshed = sessionStore.loadSession(sessionId)
            if (refreshed != null && refreshed.dataReady && (refreshed.videoReady || !refreshed.hasVideo)) {
                startUploads()
            }
        } catch (e: Exception) {
            Verbose.debugE(
                e.message + "[UPLOAD-FLOW] Error handling data processing complete for session",
                Verbose.LogTag.SESSION_UPLOAD
            )
        }
    }

    /**
     * Registers the video file unless the stored state already has the same ready video (same
     * object or absolute path, still on disk, same encryption flag), which avoids rewriting
     * unchanged state. In both cases the latest state goes to retryScheduler.processSession.
     */
    fun updateSessionFile(sessionId: String, videoFile: File?, videoEncrypted: Boolean) {
        if (videoFile == null || !videoFile.exists() || videoFile.length() <= 0) {
            return
        }

        val existing = sessionStore.loadSession(sessionId)
        val sameVideoFile = existing != null &&
            existing.videoReady &&
            !FilePath.isFileMissing(existing.videoFile) &&
            (existing.videoFile === videoFile || existing.videoFile?.absolutePath == videoFile.absolutePath) &&
            existing.videoEncrypted == videoEncrypted

        if (!sameVideoFile) {
            sessionStore.registerSession(
                sessionId,
                videoFile,
                videoEncrypted
            )
        }

        val registered = sessionStore.loadSession(sessionId)
        if (registered != null) {
            retryScheduler.processSession(registered)
        }
    }

    /**
     * Same pattern as updateSessionFile, but for the data file, with hasVideo also part of the
     * sameness test.
     */
    fun attachDataFile(sessionId: String, file: File, hasVideo: Boolean) {
        if (!file.exists() || file.length() <= 0) return

        val existing = sessionStore.loadSession(sessionId)
        val sameAttachment = existing != null && existing.dataReady &&
            !FilePath.isFileMissing(existing.dataFile) &&
            (existing.dataFile === file || existing.dataFile?.absolutePath == file.absolutePath) &&
            existing.hasVideo == hasVideo

        if (!sameAttachment) {
            val session = sessionStore.getOrCreateSession(sessionId)
            session.dataReady = true
            session.dataFile = file
            // The data file's parent folder becomes the session folder, replacing any folder set
            // earlier.
            file.parentFile?.let { session.sessionFolder = it }
            session.hasVideo = hasVideo
            // lastUpdated 0 is also used after a successful upload and on reset, while a failure
            // sets it to a time in the future.
            session.lastUpdated = 0L
            // The backend id is reconciled before saving, so the manifest is written with the
            // reconciled value.
            sessionStore.reconcileBackendSessionId(session)
            ManifestFiles.saveManifest(session)
        }

        val result = sessionStore.loadSession(sessionId)
        if (result != null) {
            retryScheduler.processSession(result)
        }
    }

    /**
     * Makes the session data-only: it creates the session if needed, clears hasVideo and
     * lastUpdated, saves the manifest and then passes the latest state to retryScheduler. The
     * manifest is rewritten only when hasVideo was true.
     */
    fun resetSessionRetry(sessionId: String) {
        var state = sessionStore.loadSession(sessionId)
        if (state == null) {
            sessionStore.getOrCreateSession(sessionId)
            state = sessionStore.loadSession(sessionId)
        }

        if (state != null && state.hasVideo) {
            val session = sessionStore.loadSession(sessionId)
            if (session != null) {
                session.hasVideo = false
                session.lastUpdated = 0L
                ManifestFiles.saveManifest(session)
            }
        }

        val latest = sessionStore.loadSession(sessionId)
        if (latest != null) {
            retryScheduler.processSession(latest)
        }
    }

    /**
     * Deletes a session's files and manifest. It looks for the state in this order: the in-memory
     * map, loadSession, the manifests on disk, and finally a folder named after the id under the
     * root. If none of these finds anything, the call does nothing.
     */
    fun cancelSession(id: String, reason: Int) {
        // A session still in memory is removed and deleted at once, skipping the recovery steps
        // and the log below.
        val state = sessionStore.sessions.remove(id)
        if (state != null) {
            cleaner.deleteSessionFiles(state)
            sessionStore.deleteManifest(id)
            return
        }

        var recovered = sessionStore.loadSession(id)
        if (recovered == null) {
            for (manifest in sessionStore.listManifests()) {
                if (id == manifest.localSessionId) {
                    recovered = sessionStore.importManifest(manifest)
                    break
                }
            }
        }

        // Also runs when a state was found but has no folder, so the folder on disk can fill it
        // in; a state created here takes the folder's last-modified time.
        if (recovered == null || recovered.sessionFolder == null) {
            val folder = File(FilePath.getRootUrl(true), id)
            if (folder.exists()) {
                if (recovered == null) {
                    recovered = UploadSession(folder.lastModified(), id)
                }
                recovered.setSessionFolder(folder)
                val files = folder.listFiles()
                if (files != null) {
                    for (file in files) {
                        val name = file.name
                        // Only the first data file and the first video file in the listing are
                        // taken, and only if the state has none yet.
                        if (recovered.dataFile == null && FilePath.isDataFile(name)) {
                            recovered.dataFile = file
                            if (file.parentFile != null) {
                                recovered.sessionFolder = file.parentFile
                            }
                        } else if (recovered.videoFile == null && FilePath.isVideoFile(name)) {
                            recovered.videoFile = file
                            if (file.parentFile != null) {
                                recovered.sessionFolder = file.parentFile
                            }
                        }
                    }
                }
                // Without a video file the session is marked video-less, which matches the
                // data-only state used elsewhere.
                if (recovered.videoFile == null) {
                    recovered.hasVideo = false
                }
            }
        }

        if (recovered != null) {
            sessionStore.reconcileBackendSessionId(recovered)
        }

        if (recovered != null) {
            cleaner.deleteSessionFiles(recovered)
            sessionStore.deleteManifest(id)
            Verbose.debugD(
                "Session cancelled (recovered state): $id, reason: $reason",
                Verbose.LogTag.SESSION_UPLOAD
            )
        }
    }

    /**
     * Turns every SCHEDULED session back into READY, both in memory and in every manifest listed
     * on disk, then runs recovery so those sessions can be picked up again.
     */
    fun resetScheduledSessions() {
        for (session in sessionStore.sessions.values) {
            if (session != null && session.status == SessionStatus.SCHEDULED) {
                session.status = SessionStatus.READY
                ManifestFiles.setStatus(session.localSessionId, SessionStatus.READY)
                ManifestFiles.saveManifest(session)
            }
        }

        for (manifest in sessionStore.listManifests()) {
            // Here the manifest status is compared as a string, while in-memory sessions use the
            // enum.
            if ("SCHEDULED" == manifest.status) {
                ManifestFiles.setStatus(manifest.localSessionId, SessionStatus.READY)
            }
        }

        uploadProcessor.recoverCrashedSession()
    }

    fun resumeUploads() {
        uploadProcessor.recoverCrashedSession()
        startUploads()
    }

    /**
     * Deletes all pending sessions except the current one, and when reportTerminal is true it
     * first enqueues a cancellation report for each. The try encloses the whole loop, so an
     * exception stops the purge for the remaining sessions.
     */
    fun purgePendingSessions(reportTerminal: Boolean) {
        try {
            val pending = uploadProcessor.loadPendingSessions()
            val currentSessionId = DataModelConfig.currentSessionId
            for (session in pending) {
                if (session.localSessionId == currentSessionId) {
                    continue
                }
                if (reportTerminal) {
                    SessionBatchUploader.enqueueSessionCancellation(session)
                }
                cleaner.deleteSessionFiles(session)
                sessionStore.deleteManifest(session.localSessionId)
            }
        } catch (e: Exception) {
            Verbose.debugE(
                e.toString() + "[OFFLINE-PURGE] Failed to purge pending sessions",
                Verbose.LogTag.SESSION_UPLOAD
            )
        }
    }

    fun handleUploadResult(
        success: Boolean,
        sessionId: String,
        dataUploaded: Boolean,
        videoUploaded: Boolean,
        error: String?
    ) {
        if (success) {
            val session = sessionStore.loadSession(sessionId)
            if (session != null) {
                // OR-merging keeps a part uploaded in an earlier attempt marked as uploaded, even
                // when this attempt reports false for it.
                session.uploadedData = dataUploaded || session.uploadedData
                session.uploadedVideo = videoUploaded || session.uploadedVideo
                session.lastError = null
                session.retryCount = 0
                session.lastUpdated = 0L
                ManifestFiles.setMessage(sessionId, null)
                sessionStore.updateStatus(sessionId, SessionStatus.COMPLETED)
            }

            val completed = sessionStore.loadSession(sessionId)
            if (completed != null) {
                cleaner.cleanupCompletedUpload(completed)
            }
            return
        }

        // This value is used as is only if the session is not found, and in that case nothing is
        // scheduled below anyway.
        var retryDelay = 5_000L
        val failed = sessionStore.loadSession(sessionId)
        if (failed != null) {
            failed.lastError = error
            ManifestFiles.setMessage(sessionId, error)
            failed.retryCount = failed.retryCount + 1
            // Backoff grows by 5000 ms per failure and caps at 30000 ms: retryCount 1 gives 5000,
            // 3 gives 15000, and 6 or more gives 30000.
            retryDelay = minOf(30_000L, failed.retryCount * 5_000L)
            // Set to the current time plus the delay, for example now + 5000 ms after the first
            // failure.
            failed.lastUpdated = System.currentTimeMillis() + retryDelay
            sessionStore.updateStatus(sessionId, SessionStatus.FAILED)
        }

        val session = sessionStore.loadSession(sessionId)
        if (session != null) {
            // A retry is never scheduled with less than 1000 ms.
            val delay = maxOf(1000L, retryDelay)
            val id = session.localSessionId
            val context = Util.getCurrentApplicationContext()
            if (context != null) {
                // Use the legacy scheduler when active; otherwise WorkManager, switching to legacy if enqueueing fails
                val legacyScheduler = UploadScheduler.legacyDelegate
                val scheduleResult = if (legacyScheduler != null) {
                    legacyScheduler.schedule(context, id, delay)
                } else {
                    val workManagerScheduler = UploadScheduler.workManagerWrapper
                    if (workManagerScheduler != null) {
                        val result = workManagerScheduler.enqueueDelayedUpload(delay, id)
                        if (result is ScheduleSuccess) {
                            result
                        } else {
                            val message = (result as? ScheduleFailure)?.exception?.message ?: "unknown"
                            Verbose.debugW(
                                "[SCHEDULER] WorkManager delayed enqueue failed, switching to legacy: $message"
                            )
                            // A failed WorkManager enqueue clears WorkManager from UploadScheduler
                            // and installs a legacy delegate, which is checked first, so later
                            // retries also go through the legacy scheduler.
                            UploadScheduler.workManagerAvailable = false
                            UploadScheduler.workManagerWrapper = null
                            UploadScheduler.legacyDelegate = LegacyScheduler(context)
                            UploadScheduler.legacyDelegate?.schedule(context, id, delay)
                                ?: ScheduleFailure(
                                    IllegalStateException(
                                        "WorkManager scheduling failed and no legacy delegate available"
                                    )
                                )
                        }
                    } else {
                        Verbose.debugW("[SCHEDULER] Not initialized, attempting initialization")
                        // After initialize, whichever scheduler it set up is tried, the legacy one
                        // first.
                        UploadScheduler.initialize(context)
                        UploadScheduler.legacyDelegate?.schedule(context, id, delay)
                            ?: UploadScheduler.workManagerWrapper?.enqueueDelayedUpload(delay, id)
                            ?: ScheduleFailure(IllegalStateException("Upload scheduler not properly initialized"))
                    }
                }
                // Only a successful schedule moves the status from FAILED to SCHEDULED; otherwise
                // the session stays FAILED. With no application context, nothing is scheduled.
                if (scheduleResult is ScheduleSuccess) {
                    sessionStore.updateStatus(id, SessionStatus.SCHEDULED)
                }
            }
            Verbose.debugD(
                "Scheduled retry for session $id in $delay ms (failures=${session.retryCount})",
                Verbose.LogTag.SESSION_UPLOAD
            )
        }
    }

    fun enqueueMissingUploadTokens(sessionId: String) {
        scheduler.execute {
            markSessionTerminal(
                sessionId,
                "Backend verification succeeded but did not provide upload tokens (session may be too old or rejected by policy)"
            )
        }
    }

    /**
     * Gives up on a session: it stores the terminal message on the state and in the manifest, then
     * deletes the session's files and manifest. Sessions that are not found are ignored.
     */
    fun markSessionTerminal(sessionId: String, message: String?) {
        val session = sessionStore.loadSession(sessionId) ?: return

        Verbose.debugW(
            "[UPLOAD-FLOW] Session $sessionId cannot be uploaded (no tokens from backend): $message - cleaning up",
            Verbose.LogTag.SESSION_UPLOAD
        )
        val terminalMessage = "Terminal: $message"
        sessionStore.loadSession(sessionId)?.let {
            it.lastError = terminalMessage
        }
        ManifestFiles.setMessage(sessionId, terminalMessage)
        cleaner.deleteSessionFiles(session)
        sessionStore.deleteManifest(sessionId)
    }

    fun enqueueOfflineSession(videoFile: File, localSessionId: String) {
        scheduler.execute { createOfflineSession(localSessionId, videoFile) }
    }

    /**
     * Uses the current time as the session's timestamp; failures are logged and not rethrown.
     */
    fun createOfflineSession(sessionId: String, videoFile: File) {
        try {
            sessionStore.createOfflineSession(sessionId, videoFile, System.currentTimeMillis())
            Verbose.debugI(
                "[OFFLINE-SESSION] Created offline session state: $sessionId",
                Verbose.LogTag.SESSION_UPLOAD
            )
        } catch (e: Exception) {
            Verbose.debugE(
                "[OFFLINE-SESSION] Failed to create offline session state: $sessionId$e",
                Verbose.LogTag.SESSION_UPLOAD
            )
        }
    }

    /**
     * Posting to the scheduler means uploads start only after the tasks already queued have
     * finished, including any scheduler task that called this.
     */
    fun startUploads() {
        scheduler.execute { uploadDispatcher.uploadPendingSessions() }
    }

    fun enqueueProcessPendingQueue() {
        scheduler.execute { processPendingQueue() }
    }
}
