package com.uxcam.internals

import com.uxcam.datamodel.ScreenActionEntry
import java.util.ArrayList

/**
 * entries is the repository's live list of timeline screens.
 */
class TimelineAccessor(val timelineRepository: EventBuffer) {
    val entries: ArrayList<ScreenActionEntry>
        get() = timelineRepository.timelineDataList
}
