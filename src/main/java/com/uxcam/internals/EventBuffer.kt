package com.uxcam.internals

import com.uxcam.datamodel.ScreenActionEntry
import java.util.ArrayList

/**
 * The running session's timeline: the screens shown (with the gestures made on each), the events
 * recorded, and the offset by which timeline times are shifted when the recording was resumed.
 * One instance lives in RecordingComponents (getTimeProvider() / getSessionCoordinator()).
 */
class EventBuffer : TimelineRepository {
    val events = ArrayList<Event>()
    val timelineDataList = ArrayList<ScreenActionEntry>()

    @Volatile
    var timeOffset = 0f

    /** Session time (s) at which the current screen started; negative until a screen is shown. */
    @Volatile
    var screenStartTime = -1f

    /** Name of the screen shown last, or null before the first one. */
    val currentScreenName: String?
        get() = timelineDataList.lastOrNull()?.activityName
}
