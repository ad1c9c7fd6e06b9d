package com.uxcam.internals

import org.json.JSONObject

/** Records the session's own events (such as a rage tap) into its EventBuffer. */
class AnalyticsEventSink(private val eventBuffer: EventBuffer) {

    /** [time] is in seconds of session time. */
    fun logEvent(name: String, time: Float, params: Map<String, String>) {
        val payload = JSONObject()
            .put("name", name)
            .put("time", time.toDouble())
            .put("params", JSONObject(params))
        synchronized(eventBuffer) {
            eventBuffer.events.add(TimedEvent(System.currentTimeMillis(), payload))
        }
    }
}
