/*
 * Tracks whether the app is in the foreground by counting started activities in the shared
 * ForegroundStateTracker fields, with registerTracker installing these callbacks application-wide.
 * A start that lifts the count to 1 calls onForeground on every listener, and a stop that drops it
 * to 0 calls onBackground. Other starts and stops only log the new count. Each listener call is
 * wrapped on its own, so a throwing observer is logged and the rest are still notified.
 */
package com.uxcam.internals

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose

/**
 * Application-wide lifecycle callback that counts started activities.
 *
 * Only [onActivityStarted] and [onActivityStopped] are meaningful; other
 * callbacks are intentionally no-ops.
 *
 * Registered by [ForegroundStateTracker.registerTracker].
 */
class ForegroundLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityStarted(activity: Activity) {
        ForegroundStateTracker.inForeground = true
        // incrementAndGet returns the new count atomically, and that value, not a separate read,
        // decides whether this start is the move out of background.
        val count = ForegroundStateTracker.activeCount.incrementAndGet()
        ForegroundStateTracker.backgroundDetectionReady = true

        // First started activity: notify listeners of the foreground state
        if (count == 1) {
            Verbose.debugD(")")
            // listeners is a CopyOnWriteArrayList, so this loop walks a snapshot and is not
            // disturbed by observers added or removed meanwhile.
            for (holder in ForegroundStateTracker.listeners) {
                try {
                    holder.activityObserver.onForeground("ActivityCounting")
                } catch (e: Exception) {
                    Verbose.debugE(
                        ErrorFormatter.format(e, StringBuilder("Error notifying listener of foreground state: "))
                    )
                }
            }
        } else {
            Verbose.debugD("Activity started (activity count: $count)")
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // If the tracker was registered while an activity was already started, that activity's
        // stop takes the count from 0 to -1. The coerce makes it 0 here, so the app reads as
        // background, and the set(0) below repairs the stored atomic.
        val count = ForegroundStateTracker.activeCount.decrementAndGet().coerceAtLeast(0)
        ForegroundStateTracker.inForeground = count > 0
        ForegroundStateTracker.backgroundDetectionReady = true
        // Prevent negative drift
        if (count == 0) ForegroundStateTracker.activeCount.set(0)

        val wentToBackground = (count == 0)

        if (wentToBackground) {
            Verbose.debugD(")")
            for (holder in ForegroundStateTracker.listeners) {
                try {
                    holder.activityObserver.onBackground("ActivityCounting")
                } catch (e: Exception) {
                    Verbose.debugE(
                        ErrorFormatter.format(e, StringBuilder("Error notifying listener of background state: "))
                    )
                }
            }
        } else {
            Verbose.debugD("Activity stopped (activity count: $count)")
        }
    }

    // No-op overrides
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
