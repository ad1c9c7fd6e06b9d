package com.uxcam.internals

import org.json.JSONArray

/**
 * The session and crash filters that the verified settings carry (data.settings.filters), applied
 * to a session's summary.
 */
internal object SessionFilters {

    fun filters(): JSONArray? = CurrentSessionHolder.current.get()?.verifiedSettings?.rawSettings
        ?.optJSONObject("data")?.optJSONObject("settings")?.optJSONArray("filters")

    /** The summary of the timeline: screens shown, gestures made on them and events recorded. */
    fun summaryOf(timeline: EventBuffer, durationSeconds: Int, isCrashed: Boolean): SessionSummary {
        val entries = ArrayList<TypedEntry>()
        var interactions = 0
        for (screen in timeline.timelineDataList) {
            entries.add(StringEntry(screen.activityName))
            // Gesture 10 is the orientation change the SDK records itself, not an interaction.
            interactions += screen.gestures.count { it.gesture != 10 }
        }
        synchronized(timeline) {
            for (event in timeline.events) {
                val name = (event as? TimedEvent)?.payload?.optString("name") ?: continue
                entries.add(object : TypedEntry {
                    override fun getType() = 2
                    override fun getValue() = name
                })
            }
        }
        return EventFilterFactory.buildFilter(durationSeconds, interactions, isCrashed, entries)
    }

    /**
     * Drops a filtered-out session through the cancel gateway: its files are deleted instead of
     * uploaded, and the backend is told that the data filter cancelled it.
     */
    suspend fun drop() {
        (CoreModuleLocator.getModules().getSdkStarter().cancelGatewayLazy.value as CancelGateway).cancelSession(CancelCause.DataFilterCause)
    }

    /** Whether a session with this summary is kept; a failed filter drops it. */
    fun keep(summary: SessionSummary): Boolean {
        val result = FilterEvaluator(FilterParser().parse(filters()).criteria).evaluate(summary)
        if (!result.passed) {
            TelemetryLogger.logEvent("[ Session Filtered ]", hashMapOf("failed_filters" to result.failureReasons.toString()))
        }
        return result.passed
    }
}
