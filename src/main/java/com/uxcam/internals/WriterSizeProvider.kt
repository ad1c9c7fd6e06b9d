package com.uxcam.internals

internal class WriterSizeProvider(

    val writerProvider: FrameCaptorRef

) : SizeSource {

    /**
     * Returns the debug log file's length in bytes, or 0 when there is no log file.
     */
    override fun getSizeBytes(): Long {
        val live = writerProvider.frameCaptor
            .getDebugLogFile()
            ?.let { it.file.length() }
            ?: 0L
        return live
    }
}
