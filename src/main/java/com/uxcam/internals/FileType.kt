package com.uxcam.internals

import com.uxcam.screenaction.utils.FilePath

/**
 * Kinds of files in a session folder that are uploaded, each recognised by its file name.
 */
enum class FileType {
    DATA,
    VIDEO,
    ICON,
    DEBUG_LOG,
    BUNDLE;

    fun matches(fileName: String): Boolean = when (this) {
        DATA -> FilePath.isDataFile(fileName)
        VIDEO -> FilePath.isVideoFile(fileName)
        ICON -> FilePath.isIconFile(fileName)
        DEBUG_LOG -> fileName == "UXCamDebugLog.log"
        BUNDLE -> fileName == "bundle.zip"
    }
}
