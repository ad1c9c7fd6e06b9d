/*
 * Reports the current debug log file's size in bytes, or 0 when no log file exists.
 */
package com.uxcam.internals

internal class WriterSizeProvider(

    val writerProvider: SessionDebugLogRef

) : SizeSource {

    override fun getSizeBytes(): Long {
        val live = writerProvider.sessionDebugLog
            .getDebugLogFile()
            ?.let { it.file.length() }
            ?: 0L
        return live
    }
}
