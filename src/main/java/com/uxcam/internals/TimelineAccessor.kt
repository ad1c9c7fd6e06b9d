package com.uxcam.internals

import java.util.ArrayList

/**
 * entries is the repository's live event list. The cast throws if the repository is not an
 * EventBuffer.
 */
class TimelineAccessor(val timelineRepository: Bindable) {
    val entries: ArrayList<Event>
        get() = (timelineRepository as EventBuffer).events
}
