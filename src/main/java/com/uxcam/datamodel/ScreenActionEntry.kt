package com.uxcam.datamodel

import com.uxcam.screenaction.models.GestureData

/**
 * One screen of the session's timeline: its name, when it started and how long it was shown (in
 * seconds of session time), and the gestures made on it.
 */
class ScreenActionEntry(
    var activityName: String,
    var startTime: Float,
    var categoryId: Number? = null,
    var tagger: String = ""
) {
    var duration: Float = 0f
    val gestures: MutableList<GestureData> = ArrayList()
}
