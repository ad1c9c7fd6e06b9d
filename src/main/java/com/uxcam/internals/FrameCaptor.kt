package com.uxcam.internals

import java.io.File

/**
 * The session's debug log: binding a session opens UXCamDebugLog.log in its folder, written
 * through a [DebugLogger] whose level follows the settings and the file's size.
 */
class FrameCaptor(
    private val captureLink: FrameCaptureLink,
    val captureSource: FrameCaptureSource,
    val debugLogSettings: DebugLogSettings
) {
    @Volatile
    var logger: DebugLogger? = null
        private set

    internal fun bindSession(sessionContext: SessionContext) {
        val file = File(sessionContext.sessionFolder, "UXCamDebugLog.log")
        logger = DebugLogger(file, captureLink.createFilter(FileSizeSource(file)))
    }

    fun getDebugLogFile(): DebugLogger? = logger
}
