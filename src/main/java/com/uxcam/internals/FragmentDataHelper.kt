/*
 * Helpers for fragment-based screen tracking. getChildManagerOrNull returns a fragment's child
 * FragmentManager. When the fragment throws IllegalStateException, for example when it is not
 * attached to a host, the method instead sends a telemetry event carrying the exception message
 * and returns null. registerFragmentCallbacks attaches a FragmentResumeTracker to an activity's
 * support fragment manager, but only when automatic screen name tagging and the session's flag are
 * both on.
 */
package com.uxcam.internals

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

object FragmentDataHelper {
    @JvmStatic
    fun getChildManagerOrNull(fragment: Fragment): FragmentManager? {
        try {
            return fragment.childFragmentManager
        } catch (exception: IllegalStateException) {
            val event = TelemetryEventBuilder()
                .named("UXCamFragmentDataBuilder::getChildFragmentManager()")
            event.addParam("reason", exception.message)
            event.send(2)
        }
        return null
    }

    @JvmStatic
    fun registerFragmentCallbacks(activity: FragmentActivity) {
        // RecordingComponents.INSTANCE is built on demand from the screenshot and screen-action
        // modules, and each later access repeats this guard before using !!.
        if (RecordingComponents.INSTANCE == null) {
            RecordingComponents.INSTANCE =
                RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
        }
        // A missing session flag counts as disabled, so no callbacks are registered until that
        // flag exists and is enabled.
        val fragmentVisibilityMonitorEnabled =
            RecordingComponents.INSTANCE!!.getSessionDataFlag()?.enabled ?: false
        if (RecordingComponents.INSTANCE == null) {
            RecordingComponents.INSTANCE =
                RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
        }
        if (RecordingComponents.INSTANCE!!.getSettingsStore().config.isAutomaticScreenNameTaggingEnabled &&
            fragmentVisibilityMonitorEnabled
            ) {
            val supportFragmentManager = activity.supportFragmentManager
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE =
                    RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
            }
            val components = RecordingComponents.INSTANCE!!
            // One FragmentResumeTracker is shared by all activities and created on first
            // registration.
            if (components.fragmentResumeTracker == null) {
                components.fragmentResumeTracker = FragmentResumeTracker(components.getSettingsStore())
            }
            // Passing true makes the callbacks recursive, so fragments nested in child managers
            // are reported as well as top-level ones.
            supportFragmentManager.registerFragmentLifecycleCallbacks(
                components.fragmentResumeTracker!!,
                true,
            )
        }
    }
}
