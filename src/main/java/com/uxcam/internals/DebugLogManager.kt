package com.uxcam.internals

/**
 * Groups the parts of the debug log that RecordingComponents builds together; lines logged here
 * go to the debug log of the session that the reader's [SessionDebugLog] has bound, if any.
 */
class DebugLogManager(
    val queue: LogEventQueue,
    val writer: LogEventWriter,
    val sender: DebugLogSender,
    val reader: DebugLogReader,
    val formatter: DebugLogFormatter
) {
    fun log(message: String, level: LogLevel) {
        reader.captor.getDebugLogFile()?.log(message, level)
    }
}
