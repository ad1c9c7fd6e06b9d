/*
 * Marks each reported rage tap, logs it with its time shifted back by the event buffer's time
 * offset, then sends one "rageTap" analytics event timed and labelled by the first tap only. Null
 * or empty input does nothing.
 */
package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.models.GestureData

import java.util.HashMap
import java.util.Locale

class RageTapReporter(private val gestureDetectors: GestureDetectors) : RageTapListener {
    override fun reportRageTaps(rageTaps: List<GestureData>?) {
        if (rageTaps.isNullOrEmpty()) {
            return
        }

        for (gestureData in rageTaps) {
            gestureData.isRage = true
            val adjustedTime =
                gestureData.time - gestureDetectors.eventBuffer.timeOffset
            val logMessage =
                "(${gestureData.gesture}, $adjustedTime, ${gestureData.x}, ${gestureData.y}) " +
                    "isRage:${gestureData.isRage}, screen: ${gestureData.activityName}"
            Verbose.debugD(logMessage)
        }

        Verbose.debugD("++++++++++++++++++++++++++++++++")

        val params = HashMap<String, String>()
        // Rounds the first tap's adjusted time to three decimals with an English locale so the
        // decimal point parses back through toFloat; e.g. 12.34567 becomes 12.346.
        val timestamp = String.format(
            Locale.ENGLISH,
            "%.3f",
            rageTaps[0].time - gestureDetectors.eventBuffer.timeOffset
        ).toFloat()

        rageTaps[0].activityName?.let {
            params["activity"] = it
        } ?: run {
            params["activity"] = ""
        }

        gestureDetectors.analytics.logEvent("rageTap", timestamp, params)
    }
}
