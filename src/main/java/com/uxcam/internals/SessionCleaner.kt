/*
 * Deletes a session's files and bookkeeping once its upload is complete, or when its folder holds
 * nothing left to upload. cleanupCompletedUpload acts only after the data and any video are
 * uploaded. It removes the in-memory entry first, so a repeated call for the same session stops
 * there. It then marks the session COMPLETED and deletes the usid files, session files and
 * manifest. While debug logging is enabled, a UXCamDebugLog.log file survives and everything else
 * goes. Sessions with no backend id also lower the stored offline-session count by one.
 */
package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.FilePath
import com.uxcam.screenaction.utils.Util
import java.io.File

internal class SessionCleaner(@JvmField val sessionStore: SessionStateManager, private val logPolicy: DebugLogSettings) {

    fun cleanupCompletedUpload(uploadSession: UploadSession) {
        // Example: with hasVideo true, uploadedData true and uploadedVideo false the result is
        // false and nothing is cleaned. With hasVideo false, the data upload alone is enough.
        val isFullyComplete =
            uploadSession.uploadedData &&
                (!uploadSession.hasVideo || uploadSession.uploadedVideo)

        if (!isFullyComplete) {
            return
        }

        val localSessionId = uploadSession.localSessionId

        // Prevent duplicate cleanup - only cleanup if session exists in memory
        val removed = sessionStore.sessions.remove(localSessionId)
        if (removed == null) {
            Verbose.debugD(
                "[UPLOAD-FLOW] Session local=$localSessionId already cleaned up, skipping duplicate cleanup",
                Verbose.LogTag.SESSION_UPLOAD
            )
            return
        }

        // The status is updated before any files or the manifest are removed, and the steps run in
        // this fixed order.
        sessionStore.updateStatus(localSessionId, SessionStatus.COMPLETED)
        sessionStore.deleteUsidFiles(uploadSession.sessionFolder)
        deleteSessionFiles(uploadSession)
        sessionStore.deleteManifest(localSessionId)

        Verbose.debugI(
            "[UPLOAD-FLOW] ✓✓ Session upload COMPLETE - cleaning up session " +
                "local=${uploadSession.localSessionId} backend=${uploadSession.backendSessionId} " +
                "dataUploaded=${uploadSession.uploadedData} videoUploaded=${uploadSession.uploadedVideo}",
            Verbose.LogTag.SESSION_UPLOAD
        )
    }

    fun deleteSessionFiles(uploadSession: UploadSession) {
        // Runs before any deletion and changes the count only for sessions with no backend id.
        decrementOfflineCount(uploadSession, "[SESSION-CLEANUP]")

        // Delete the whole session folder when it is available
        val sessionFolder = uploadSession.sessionFolder
        if (sessionFolder != null && sessionFolder.exists()) {
            val debugLogFile = File(sessionFolder, "UXCamDebugLog.log")
            val hasDebugLog = debugLogFile.exists()

            // Keeps the folder and the debug log. The check uses File equality, which compares
            // paths, and listFiles builds children from this same folder, so the paths match.
            if (hasDebugLog && logPolicy.isDebugLogEnabled()) {
                // Debug log exists and enabled — delete all files EXCEPT the debug log file
                sessionFolder.listFiles()?.forEach { file ->
                    if (file != debugLogFile) {
                        Util.deleteRecursive(file)
                    }
                }
                Verbose.debugD("Preserving session debug log file, cleaned other artifacts: ${sessionFolder.absolutePath}", Verbose.LogTag.SESSION_UPLOAD)
            } else {
                // Debug log doesn't exist OR debug disabled — safe to delete entire folder
                Util.deleteRecursive(sessionFolder)
                Verbose.debugD("Deleted session folder: ${sessionFolder.absolutePath}", Verbose.LogTag.SESSION_UPLOAD)
            }
            // Once a folder existed, the per-file fallback below is skipped.
            return
        }

        // Fallback: delete individual files when sessionFolder not available
        uploadSession.dataFile?.let { file ->
            if (file.exists() && file.delete()) {
                Verbose.debugD("Deleted file: ${file.path}", Verbose.LogTag.SESSION_UPLOAD)
            }
        }

        uploadSession.videoFile?.let { file ->
            if (file.exists() && file.delete()) {
                Verbose.debugD("Deleted file: ${file.path}", Verbose.LogTag.SESSION_UPLOAD)
            }
        }
    }

    /**
     * Removes a session folder that has nothing left to upload. The folder is kept while an
     * enabled debug log is inside, or while any data or video file remains.
     */
    fun cleanupEmptyFolder(sessionDir: File, localSessionId: String) {
        if (!sessionDir.exists()) return

        val contents = sessionDir.listFiles()
        // listFiles gives null when the path is not a readable directory, and that case is handled
        // like an empty folder.
        if (contents == null || contents.isEmpty()) {
            // The session is loaded before deletion because decrementOfflineCount needs to know
            // whether it has a backend id.
            val session = sessionStore.loadSession(localSessionId)
            decrementOfflineCount(session, "[EMPTY-FOLDER]")

            Util.deleteRecursive(sessionDir)
            sessionStore.deleteManifest(localSessionId)

            Verbose.debugD("Deleted empty session folder $localSessionId", Verbose.LogTag.SESSION_UPLOAD)
            return
        }

        val debugLogEnabled = logPolicy.isDebugLogEnabled()
        for (file in contents) {
            if ("UXCamDebugLog.log" == file.name) {
                // Keep the folder while its debug log is still wanted
                if (debugLogEnabled) {
                    return
                }
                // With debug logging off, the log is deleted and the scan continues. The later
                // check only looks for data or video names, so the stale entry in contents does
                // not matter.
                file.delete()
            }
        }

        // Any data or video file keeps the folder for a later upload.
        for (file in contents) {
            if (FilePath.isDataFile(file.name) || FilePath.isVideoFile(file.name)) {
                return
            }
        }

        // Reached when only non-uploadable files remain, for example a deleted debug log plus
        // other artifacts.
        Util.deleteRecursive(sessionDir)
        sessionStore.deleteManifest(localSessionId)
        Verbose.debugD("Deleted session folder with no uploadable files $localSessionId", Verbose.LogTag.SESSION_UPLOAD)
    }

    companion object {
        /**
         * Lowers the stored current_offline_session_count for sessions that never got a backend
         * id. Null sessions are skipped.
         */
        fun decrementOfflineCount(uploadSession: UploadSession?, logPrefix: String) {
            if (uploadSession == null || uploadSession.hasBackendSessionId()) {
                return
            }

            val context = Util.getCurrentApplicationContext()
            if (context == null) {
                Verbose.debugW("$logPrefix Unable to decrement offline counter: context null", Verbose.LogTag.SESSION_UPLOAD)
                return
            }

            try {
                val prefs = PreferencesStore(context)
                val current = prefs.getInt("current_offline_session_count")
                // The count never goes below zero. Example: a stored 3 becomes 2, while a stored 0
                // only logs a warning.
                if (current > 0) {
                    prefs.putInt("current_offline_session_count", current - 1)
                    Verbose.debugD("Decremented offline count: $current → ${current - 1}")
                } else {
                    Verbose.debugW("Attempted to decrement offline count below zero")
                }
            } catch (e: Exception) {
                Verbose.debugW("$logPrefix Unable to decrement offline counter: context null", Verbose.LogTag.SESSION_UPLOAD)
            }
        }
    }
}
