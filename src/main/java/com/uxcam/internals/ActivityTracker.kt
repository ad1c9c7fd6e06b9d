/*
 * Handles an activity resume: the activity becomes the current screen name and fragment source, is
 * handed to the screen-tagging coordinator, and is then either only remembered or fully tracked.
 * trackActivity waits until the session tracker is ready and fires a one-time callback. It then
 * builds the shared RecordingComponents and its ActivityLifecycleTracker on first use. Finally it
 * resumes recording, attaches fresh activity data, and hooks gesture detectors and the window
 * callback onto the activity.
 */
package com.uxcam.internals

import android.app.Activity
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.di.ScreenshotModule
import java.lang.ref.WeakReference

object ActivityTracker {

    fun handleActivityResumed(
        listener: ActivityLifecycleListener,
        activity: Activity
    ) {
        // Both methods require the listener to be an ActivityLifecycleCallbacks; any other
        // implementation makes this cast throw ClassCastException.
        val callbacks = listener as ActivityLifecycleCallbacks

        callbacks.fragmentScreenTracker.managerHelper
            .currentScreenName = activity.javaClass.simpleName

        // Only a FragmentActivity replaces the tracked fragment manager; a plain Activity leaves
        // the previous manager in place.
        if (activity is FragmentActivity) {
            callbacks.fragmentScreenTracker
                .fragmentManager = activity.supportFragmentManager
        }

        // The coordinator records the activity's identity hash and a weak reference; below Android Q
        // it also auto-tags it here (from Q on, onActivityPostResumed does). Failures are logged
        // and resume handling still continues.
        run {
            try {
                val coordinator = callbacks.screenTaggingCoordinator

                val activityHash = System.identityHashCode(activity)

                coordinator.focusTracker.activityIds.add(activityHash)
                coordinator.focusTracker.lastActivity =
                    WeakReference(activity)

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    coordinator.triggerAutoTag(activity, TagSource.LIFECYCLE)
                }

            } catch (e: Exception) {
                Verbose.debugE("Error in coordinator.onActivityResumed: ${e.message}")
            }
        }

        // skipNextResume is one-shot: it is cleared here, and that single resume only stores the
        // activity reference without tracking it.
        if (callbacks.skipNextResume) {
            callbacks.skipNextResume = false
            callbacks.sessionTracker.activityRef =
                WeakReference(activity)
        } else {
            trackActivity(listener, activity)
        }
    }

    fun trackActivity(
        listener: ActivityLifecycleListener,
        activity: Activity
    ) {
        val callbacks = listener as ActivityLifecycleCallbacks

        // Runs before the ready check, so the current context follows the activity even when
        // tracking is deferred.
        Util.setCurrentContext(activity)

        val sessionTracker = callbacks.sessionTracker

        // Until the tracker is ready, the activity is only kept in activityRef and none of the
        // later steps run.
        if (!sessionTracker.ready.get()) {
            sessionTracker.activityRef =
                WeakReference(activity)
            return
        }

        // stopped lets the callback fire once; later resumes skip it until something sets stopped
        // back to false.
        if (!sessionTracker.stopped) {
            CallbackHolder.callback?.invoke(activity)
            sessionTracker.stopped = true
        }

        if (RecordingComponents.INSTANCE == null) {
            RecordingComponents.INSTANCE = RecordingComponents(
                ScreenshotModule.getInstance(),
                ScreenActionModule.getInstance()
            )
        }

        val components = RecordingComponents.INSTANCE!!

        // The tracker is built on first use from the components' shared session, fragment-data and
        // screen trackers, and reused afterwards.
        if (components.activityLifecycleTracker == null) {
            components.activityLifecycleTracker = ActivityLifecycleTracker(
                components.getSessionTracker(),
                components.getFragmentDataHolder(),
                components.getFragmentScreenTracker()
            )
        }

        val activityLifeCycle = components.activityLifecycleTracker!!

        // An exception in any step is printed and the remaining steps for this activity are
        // skipped.
        try {
            activityLifeCycle.trackActivity(activity)

            if (activityLifeCycle.sessionRepository.paused) {
                activityLifeCycle.sessionRepository.setPaused(false)
            }

            Util.setCurrentContext(activity)

            // Each tracked resume replaces the repository's activity data with a new ActivityData
            // before attaching the activity.
            activityLifeCycle.sessionRepository.setActivityData(ActivityData())

            if (activityLifeCycle.sessionRepository.activityData != null) {
                ActivityData.attach(activity, false)
            }

            ActivityLifecycleTracker.initGestureDetectors(activity)

            activityLifeCycle.wrapWindowCallback(activity)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
