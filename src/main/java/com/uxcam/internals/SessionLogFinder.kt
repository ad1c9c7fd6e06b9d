package com.uxcam.internals

import java.io.File

/** Finds the debug log file of each session folder under a root, optionally skipping one folder. */
internal object SessionLogFinder {

    @JvmStatic
    fun findDebugLogs(sessionRoot: File, excludeName: String?): List<File> {
        // A missing root, or a root that is not a directory, yields an empty list.
        if (!sessionRoot.exists() || !sessionRoot.isDirectory) return emptyList()

        // listFiles returns null on an I/O error, which is treated as no sessions.
        val sessionDirs = sessionRoot.listFiles { file -> file.isDirectory } ?: return emptyList()
        return sessionDirs.mapNotNull { sessionDir ->
            if (excludeName != null && sessionDir.name == excludeName) {
                null
            } else {
                // excludeName must match the folder name exactly. Folders without a regular
                // UXCamDebugLog.log are skipped.
                File(sessionDir, "UXCamDebugLog.log").takeIf { debugLog ->
                    debugLog.exists() && debugLog.isFile
                }
            }
        }
    }
}
