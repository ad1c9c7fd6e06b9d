package com.uxcam.internals

/**
 * Builds one telemetry event: the "[ #event# ]" template filled with a name, plus string
 * parameters, sent to [TelemetryLogger] at a level (1 info, 2 error, 3 warning, 4 debug). Sending
 * resets the builder, so it can build the next event.
 */
open class EventBuilder {

    @JvmField
    var event: String = TEMPLATE

    @JvmField
    val params = HashMap<String, String?>()

    fun put(key: String, value: String?): EventBuilder {
        params[key] = value
        return this
    }

    /** Names the event after the site it reports and records that site as site_of_error. */
    fun start(site: String): EventBuilder {
        event = event.replace("#event#", site)
        return put("site_of_error", site)
    }

    fun send(level: Int) {
        TelemetryLogger.log(level, event, HashMap(params))
        event = TEMPLATE
        params.clear()
    }

    companion object {
        const val TEMPLATE = "[ #event# ]"
    }
}
