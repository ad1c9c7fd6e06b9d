package com.uxcam.internals

import java.io.File

/**
 * The session's debug log: binding a session whose settings give the log an upload target opens
 * UXCamDebugLog.log in its folder, written through a [DebugLogger] whose level follows the settings
 * and the file's size; any other session keeps no log.
 */
class SessionDebugLog(
    private val filterFactory: DebugLogFilterFactory,
    val uploadSource: DebugLogUploadSource,
    val debugLogSettings: DebugLogSettings
) {
    @Volatile
    var logger: DebugLogger? = null
        private set

    internal fun bindSession(sessionContext: SessionContext) {
        val file = File(sessionContext.sessionFolder, "UXCamDebugLog.log")
        logger = if (debugLogSettings.isDebugLogEnabled()) {
            DebugLogger(file, filterFactory.createFilter(FileSizeSource(file)))
        } else {
            null
        }
    }

    fun getDebugLogFile(): DebugLogger? = logger
}
