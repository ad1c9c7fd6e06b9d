package com.uxcam.internals

import android.content.Context
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util

/**
 * The SDK's telemetry sink. Each event goes to the console log and, while a session's debug log
 * is bound, into that log as one [LogEntry] JSON line at the event's level.
 */
object TelemetryLogger {

    /** The debug log manager; SessionInitializer sets it in the context phase. */
    @JvmStatic
    @Volatile
    var debugLog: DebugLogManager? = null

    @Volatile
    private var entryFactory: LogEntryFactory? = null

    /** Gives the sink the context its log entries are built with (EventLogger.applyLogLevel). */
    @JvmStatic
    fun bind(context: Context) {
        entryFactory = LogEntryFactory(context.applicationContext ?: context)
    }

    @JvmStatic
    fun logEvent(title: String, params: Map<*, *>?) = log(LogLevel.INFO, title, params)

    @JvmStatic
    fun logWarning(title: String, params: Map<*, *>?) = log(LogLevel.WARNING, title, params)

    @JvmStatic
    fun logError(title: String, params: Map<*, *>?) = log(LogLevel.ERROR, title, params)

    @JvmStatic
    fun logDebug(title: String, params: Map<*, *>?) = log(LogLevel.DEBUG, title, params)

    /** Levels as LogBuilder numbers them: 1 info, 2 error, 3 warning, 4 debug; others are dropped. */
    @JvmStatic
    fun log(level: Int, title: String, params: Map<*, *>?) {
        when (level) {
            1 -> logEvent(title, params)
            2 -> logError(title, params)
            3 -> logWarning(title, params)
            4 -> logDebug(title, params)
        }
    }

    private fun log(level: LogLevel, title: String, params: Map<*, *>?) {
        Verbose.debugD("$title ${params ?: ""}")
        val logger = debugLog ?: return
        try {
            val factory = entryFactory
                ?: LogEntryFactory(Util.getCurrentApplicationContext() ?: return).also { entryFactory = it }
            logger.log(factory.createEntry(title, level.name.lowercase(), params).toString(), level)
        } catch (e: Exception) {
            Verbose.debugE("Failed to write debug log entry: ${e.message}")
        }
    }
}
