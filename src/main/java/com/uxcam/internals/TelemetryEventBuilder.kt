/*
 * Exposes EventBuilder under other names, each returning the same builder so calls chain:
 * eventName maps to event, three methods start an event, and three put a parameter.
 */
package com.uxcam.internals

/**
 * [EventBuilder] under the names the encoders, the fragment helper and the cancel tracker use.
 */
class TelemetryEventBuilder : EventBuilder() {

    var eventName: String
        get() = event
        set(value) {
            event = value
        }

    fun named(name: String): TelemetryEventBuilder = apply { start(name) }

    fun event(name: String): TelemetryEventBuilder = named(name)

    fun setMethod(name: String): TelemetryEventBuilder = named(name)

    fun addParam(key: String, value: String?): TelemetryEventBuilder = apply { put(key, value) }

    /**
     * An Int is stored as its decimal text, so 7 becomes "7".
     */
    fun addParam(key: String, value: Int): TelemetryEventBuilder = apply { put(key, value.toString()) }

    fun property(key: String, value: String?): TelemetryEventBuilder = apply { put(key, value) }
}
