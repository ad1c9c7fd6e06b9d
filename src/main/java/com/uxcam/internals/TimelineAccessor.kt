package com.uxcam.internals

import com.uxcam.datamodel.ScreenActionEntry
import java.util.ArrayList

/**
 * entries is the repository's live list of timeline screens. The cast throws if the repository
 * is not an EventBuffer.
 */
class TimelineAccessor(val timelineRepository: Bindable) {
    val entries: ArrayList<ScreenActionEntry>
        get() = (timelineRepository as EventBuffer).timelineDataList
}
