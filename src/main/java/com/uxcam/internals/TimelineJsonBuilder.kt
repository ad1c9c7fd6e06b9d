/*
 * Turns the event buffer's timeline entries into a JSON array, one object per screen with its
 * gestures, start time, view time, screen name and fragment data. buildTimelineJson first fills
 * each entry's duration, then serialises every entry through buildEntryJson, which reads the
 * buffer's shared timeOffset to shift times. The offset may be zeroed while serialising and is
 * reset to zero when serialising ends, even after a failure.
 */
package com.uxcam.internals

import com.uxcam.datamodel.ScreenActionEntry

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TimelineJsonBuilder(
    private val timelineRepository: EventBuffer,
    settingsStateHolder: SessionDataFlag,
    private val screenTagManager: FragmentScreenTracker,
    private val timelineDataViewTimeGenerator: FloatValueHolder,
) : TimelineJsonProvider {

    override fun buildTimelineJson(): JSONArray {
        val timelineDataList = timelineRepository.timelineDataList

        // Calculate durations between entries
        for (i in 0 until timelineDataList.lastIndex) {
            val current = timelineDataList[i]
            val next = timelineDataList[i + 1]
            current.duration = next.startTime - current.startTime
        }
        val lastEntry = timelineDataList.lastOrNull()
        if (lastEntry != null) {
            // The last entry has no successor, so it runs until the current value of the view-time
            // holder.
            lastEntry.duration = timelineDataViewTimeGenerator.value - lastEntry.startTime
        }

        val jsonArray = JSONArray()
        try {
            for ((index, screenActionEntry) in timelineDataList.withIndex()) {
                // If the first entry's duration is smaller than the offset, the offset is set to
                // zero before any entry is built, so no time in this array is shifted by it; e.g.
                // duration 2.0 with offset 3.0.
                if (index == 0 &&
                    screenActionEntry.duration - timelineRepository.timeOffset < 0
                ) {
                    timelineRepository.timeOffset = 0.0f
                }
                jsonArray.put(
                    buildEntryJson(
                        screenActionEntry,
                        index == 0,
                        index == timelineDataList.lastIndex,
                    ),
                )
            }
        } catch (e: JSONException) {
            // A JSONException stops the loop, and the array keeps the entries built so far.
            e.printStackTrace()
        } finally {
            timelineRepository.timeOffset = 0.0f
        }
        return jsonArray
    }

    @Throws(JSONException::class)
    fun buildEntryJson(
        screenActionEntry: ScreenActionEntry,
        isFirst: Boolean,
        isLast: Boolean,
    ): JSONObject {
        // Builds one timeline entry: gesture coordinates ("cor"), start time ("at"),
        // view time ("vt"), screen name ("an") and fragment data ("fd").

        val coordinates = JSONArray()
        val gestures = screenActionEntry.gestures
        for (gesture in gestures) {
            gesture.decreaseTimeOffset(timelineRepository.timeOffset)
            val isResponsive = if (gesture.isResponsive) 1 else 0
            val isRageInt = if (gesture.isRage) 1 else 0
            // Row layout: x, y, orientation, gesture type, responsive flag, time (negative written
            // as 0), then the trail array, rage flag and the screen action JSON or an empty
            // object.
            with(
                JSONArray().apply {
                    put(gesture.x)
                    put(gesture.y)
                    put(gesture.orientation)
                    put(gesture.gesture)
                    put(isResponsive)
                    val value = if (gesture.time >= 0) gesture.time else 0f
                    put(String.format(Locale.ENGLISH, "%.3f", value).toDouble())
                },
            ) row@{
                with(
                    JSONArray().apply {
                        for (point in gesture.trail) {
                            put(
                                JSONArray().apply {
                                    put(point.gesture)
                                    put(String.format(Locale.ENGLISH, "%.3f", point.time).toDouble())
                                    put(point.x)
                                    put(point.y)
                                },
                            )
                        }
                    },
                ) {
                    // Skip gestures whose time is not positive, except gesture type 10
                    if (gesture.time > 0 || gesture.gesture == 10) {
                        this@row.put(this)
                        this@row.put(isRageInt)
                        val screenAction = gesture.screenAction
                        if (screenAction != null) {
                            this@row.put(screenAction.jsonObject)
                        } else {
                            this@row.put(JSONObject())
                        }
                        coordinates.put(this@row)
                    }
                }
            }
        }

        val activityName = screenActionEntry.activityName
        val screenTagItem =
            screenTagManager.screenTagRepository.stateHolder.fragmentAssociations.find {
                it?.tagScreenName == activityName
            }
        val fragmentJson =
            if (screenTagItem != null) {
                screenTagItem.fragmentData!!.toJson(screenTagManager, screenActionEntry.activityName)
            } else {
                JSONObject()
            }

        return JSONObject().apply {
            put("cor", coordinates)
            val startTime = screenActionEntry.startTime - timelineRepository.timeOffset
            val value = if (startTime >= 0) startTime else 0f
            put("at", String.format(Locale.ENGLISH, "%.3f", value).toDouble())
            var duration = screenActionEntry.duration
            val offset = timelineRepository.timeOffset
            // The offset is taken only from the first entry's view time and added only to the
            // last's; e.g. duration 5.0 with offset 1.5 gives 3.5 for a first entry and 6.5 for a
            // last entry.
            duration -= if (isFirst) offset else 0f
            duration += if (isLast) offset else 0f
            put("vt", String.format(Locale.ENGLISH, "%.3f", duration).toDouble())
            put("an", screenActionEntry.activityName)
            val categoryId = screenActionEntry.categoryId
            if (categoryId != null) {
                put("cid", categoryId.toLong())
            }
            if (screenActionEntry.tagger.isNotEmpty()) {
                put("tb", screenActionEntry.tagger)
            }
            put("fd", fragmentJson)
        }
    }
}
