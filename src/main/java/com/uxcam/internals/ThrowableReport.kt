/*
 * Builds the exception JSON from the throwable's class name, its message (empty when null) and
 * each stack frame converted to a string.
 */
package com.uxcam.internals

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes a [Throwable] into the SDK's flat exception JSON shape; the call stack
 * is cut off after 100 entries.
 */
internal class ThrowableReport(private val throwable: Throwable) {

    fun toJson(): JSONObject {
        val className = throwable.javaClass.name
        val message = throwable.message ?: ""
        val stackTrace = throwable.stackTrace.map { it.toString() }
        val exception = CaughtException(className, message, stackTrace)

        return JSONObject().apply {
            put("UnhandledExceptionName", exception.className)
            put("UnhandledExceptionReason", exception.message)

            val callStack = JSONArray()
            for ((index, frame) in exception.stackTrace.withIndex()) {
                callStack.put(frame)
                // Index 99 is the hundredth frame. With 150 frames, indices 0 to 99 are added and
                // then the marker, giving 101 entries. A trace of exactly 100 frames also gets the
                // marker.
                if (index >= 99) {
                    callStack.put("---BACKTRACE STOPPED AT 100 ENTRIES---")
                    break
                }
            }
            put("UnhandledExceptionCallStack", callStack)
        }
    }
}
