package com.uxcam.internals

import android.content.Context
import com.uxcam.screenaction.log.Verbose

/**
 * Static telemetry calls, all handed to [TelemetryLogger], and an [EventBuilder] with typed puts.
 */
open class EventLogger : EventBuilder() {

    fun putInt(key: String, value: Int): EventLogger = apply { put(key, value.toString()) }

    fun putString(key: String, value: String?): EventLogger = apply { put(key, value) }

    companion object {
        @JvmStatic
        fun logEvent(title: String, params: Map<*, *>?) = TelemetryLogger.logEvent(title, params)

        @JvmStatic
        fun logInfo(title: String, params: Map<*, *>?) = TelemetryLogger.logEvent(title, params)

        @JvmStatic
        fun logWarning(title: String, params: Map<*, *>?) = TelemetryLogger.logWarning(title, params)

        @JvmStatic
        fun logError(title: String, params: Map<*, *>?) = TelemetryLogger.logError(title, params)

        @JvmStatic
        fun logDebug(title: String, params: Map<*, *>?) = TelemetryLogger.logDebug(title, params)

        /**
         * Called by SettingsApplier after it stored the verified log level in
         * DataModelConfig.logLevel, which the debug log's level filter reads.
         */
        @JvmStatic
        fun applyLogLevel(context: Context, level: Int) {
            TelemetryLogger.bind(context)
            Verbose.debugD("Debug log level: $level")
        }
    }
}
