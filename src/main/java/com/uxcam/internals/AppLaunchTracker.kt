/*
 * Measures launch timing for the first activity shown, assuming the caller has already set
 * launchStartTime and isColdStart. onActivityShown records time to start at once and time to
 * initial display in a task posted to the decor view. It also registers a WindowFocusListener on
 * the window. Once the first activity is handled, later calls do nothing. Elapsed times of zero or
 * less are stored as 0.
 */
package com.uxcam.internals

import android.app.Activity

/**
 * Core tracker for app launch metrics
 */
class AppLaunchTracker {

    var isColdStart = false
    @JvmField
    var launchStartTime: Long = 0L
    @JvmField
    val metrics = AppLaunchMetrics()

    var awaitingFirstActivity = true

    /**
     * Records launch metrics for the first activity passed in
     */
    fun onActivityShown(activity: Activity) {
        if (!awaitingFirstActivity) {
            return
        }

        val windowFocusListener = WindowFocusListener(this, activity)
        activity.window.decorView.viewTreeObserver.addOnWindowFocusChangeListener(
            windowFocusListener
        )

        // The window may already have focus before the listener was added.
        if (activity.window.decorView.hasWindowFocus()) {
            windowFocusListener.onWindowFocusChanged(true)
        }

        // Posting defers this measurement until the UI thread runs the task, after the work
        // already queued ahead of it.
        activity.window.decorView.post {
            updateInitialDisplayTime(this)
        }

        val calculatedTimeToStart = System.currentTimeMillis() - launchStartTime
        metrics.timeToStart = if (calculatedTimeToStart > 0) calculatedTimeToStart else 0L
        metrics.startType = if (isColdStart) "cold" else "warm"

        // Set last so a second call returns at the guard, because otherwise every later activity
        // would add another focus listener.
        awaitingFirstActivity = false
    }

    companion object {
        @JvmField
        @Volatile
        var instance: AppLaunchTracker? = null
        val sharedHelper = SharedHelper()
        private val provider = AppLaunchTrackerProvider()

        @JvmStatic
        fun getInstance(): AppLaunchTracker = provider.getInstance()

        private fun updateInitialDisplayTime(instance: AppLaunchTracker) {
            val calculatedTime = System.currentTimeMillis() - instance.launchStartTime
            instance.metrics.timeToInitialDisplay = if (calculatedTime > 0) calculatedTime else 0L
        }
    }
}
