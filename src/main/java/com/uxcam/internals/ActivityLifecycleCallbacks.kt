package com.uxcam.internals

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * The session's activity callbacks: ActivityTracker handles a resume, the screen-tagging
 * coordinator hears which activities are resumed and tags them, and fragment activities get the
 * fragment callbacks.
 */
class ActivityLifecycleCallbacks(
    val sessionTracker: SessionTracker,
    private val fragmentUtils: FragmentDataHelper,
    val fragmentScreenTracker: FragmentScreenTracker,
) : ActivityLifecycleListener {

    val screenTaggingCoordinator: ScreenTaggingCoordinator
        get() = CoreModuleLocator.getModules().getScreenTaggingCoordinator()

    /** Set to let the next resume only remember its activity. */
    var skipNextResume = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is FragmentActivity) {
            fragmentUtils.registerFragmentCallbacks(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        ActivityTracker.handleActivityResumed(this, activity)
    }

    // From Android Q on, the resumed activity is tagged here (below Q, handleActivityResumed does).
    override fun onActivityPostResumed(activity: Activity) {
        screenTaggingCoordinator.triggerAutoTag(activity, TagSource.LIFECYCLE)
    }

    override fun onActivityPaused(activity: Activity) {
        screenTaggingCoordinator.focusTracker.activityIds.remove(System.identityHashCode(activity))
    }

    override fun onActivityDestroyed(activity: Activity) {
        screenTaggingCoordinator.onActivityDestroyed(activity)
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
