package com.uxcam.internals

internal class WriterSizeProvider(

    val writerProvider: SessionManagerRef

) : TimeSource {

    /**
     * Returns the debug log file's length in bytes, or 0 when there is no log file.
     */
    override fun getTimestamp(): Long {
        val live = writerProvider.sessionManager
            .getDebugLogFile()
            ?.let { it.file.length() }
            ?: 0L
        return live
    }
}
