package com.uxcam.internals

import org.json.JSONArray

/**
 * Builds the running session's timeline for its data file. stateTracker holds the session time
 * (s) the last screen lasts until; the ServiceHandler's tick keeps it current.
 */
internal class SessionTimeline(
    private val coordinator: EventBuffer,
    private val timelineAccessor: TimelineAccessor,
    private val jsonBuilder: TimelineJsonBuilder,
    val stateTracker: FloatValueHolder,
    private val frameLimiter: FrameProcessor,
    private val screenTracker: FragmentScreenTracker
) {
    fun buildTimeline(): JSONArray = synchronized(coordinator) { jsonBuilder.buildTimelineJson() }
}
