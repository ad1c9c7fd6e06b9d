package com.uxcam.internals

import org.json.JSONArray

/**
 * The session and crash filters that the verified settings carry (data.settings.filters), applied
 * to a session's summary.
 */
internal object SessionFilters {

    fun filters(): JSONArray? = CurrentSessionHolder.current.get()?.verifiedSettings?.rawSettings
        ?.optJSONObject("data")?.optJSONObject("settings")?.optJSONArray("filters")

    /** Whether a session with this summary is kept; a failed filter drops it. */
    fun keep(summary: SessionSummary): Boolean {
        val result = FilterEvaluator(FilterParser().parse(filters()).criteria).evaluate(summary)
        if (!result.passed) {
            TelemetryLogger.logInfo("[ Session Filtered ]", hashMapOf("failed_filters" to result.failureReasons.toString()))
        }
        return result.passed
    }
}
