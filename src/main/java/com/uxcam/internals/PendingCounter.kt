package com.uxcam.internals

import com.uxcam.screenaction.utils.FilePath
import java.io.File

/**
 * Counts what this device still has to upload, from the sessions' manifests on disk: sessions not
 * uploaded yet, videos among them not uploaded yet, and debug logs of sessions other than the
 * current one. refresh() re-reads the disk.
 */
class PendingCounter(private val dataSource: SessionStateManager) {
    var sessions: Int? = null
        private set
    var videos: Int? = null
        private set
    var debugLogs: Int? = null
        private set

    fun refresh() {
        val pending = dataSource.listManifests()
            .filter { !it.cancelled && it.status != SessionStatus.COMPLETED.name }
        sessions = pending.size
        videos = pending.count { it.hasVideo && !it.uploadedVideo }
        val root = FilePath.getRootUrl(true)
        debugLogs = if (root == null) 0 else
            SessionLogFinder.findDebugLogs(File(root), CurrentSessionHolder.current.get()?.localSessionId).size
    }
}
