package com.uxcam.internals

import android.app.Activity
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util

/**
 * Finds an appropriate activity and launches the session start flow.
 * If no activity is available yet, registers a callback
 * to start the session when one becomes available.
 */
internal class SessionStartLauncher(
    private val activity: Activity?,
    private val request: SessionContext,
    private val controller: SdkStarter
) {

    /**
     * Determines the best activity to use, then either starts the session
     * immediately or schedules it for when an activity becomes available.
     */
    suspend fun run() {
        val repo = controller.sessionRepository
        // Set before any lookup, so a later ready check on this repository in this method reads
        // true.
        repo.ready.set(true)

        // ---- Finding the best available Activity ----

        var resolvedActivity: Activity? = activity
        // Lookup order: the explicitly passed activity, then the current context if it is an
        // Activity, then the newest live entry in activityStack, then activityRef.
        if (resolvedActivity != null) {
            Verbose.debugD("Using manual activity: ${resolvedActivity.javaClass.simpleName}")
        } else {
            resolvedActivity = Util.getCurrentContext() as? Activity
            if (resolvedActivity != null) {
                Verbose.debugD("Using current context activity: ${resolvedActivity.javaClass.simpleName}")
            } else {
                // Last-resort: scan the tracked activity stack
                val ref = repo.activityStack.asReversed().firstOrNull { ref -> ref.get() != null }
                // asReversed scans newest entries first and skips any whose get() already returns
                // null.
                resolvedActivity = ref?.get()
                if (resolvedActivity != null) {
                    Verbose.debugD("Using activity from stack: ${resolvedActivity.javaClass.simpleName}")
                }
            }
        }

        // Also consider the activity reference in the repository
        if (resolvedActivity == null) {
            resolvedActivity = repo.activityRef?.get() as? Activity
        }

        // ---- Starting or deferring session ----

        if (resolvedActivity != null) {
            // Activity found — start immediately
            SdkStarter.beginSession(resolvedActivity, request, controller)
        } else {
            // No activity available — register a callback for when one appears
            val dispatcher = repo.lifecycleCallbacks
            // If the dispatcher is not an ActivityLifecycleListener, nothing is scheduled and
            // started stays unset.
            if (dispatcher is ActivityLifecycleListener) {
                val readyCallback = ActivityReadyCallback(controller, request)
                // Assumes the same dispatcher object is also an ActivityLifecycleCallbacks;
                // otherwise this cast throws ClassCastException.
                val resolved = dispatcher as ActivityLifecycleCallbacks
                if (resolved.sessionTracker.ready.get()) {
                    // Tracking is ready; try to resolve an activity now
                    var found: Activity? = Util.getCurrentContext() as? Activity
                    if (found == null) {
                        val ref = resolved.sessionTracker.activityStack
                            .asReversed().firstOrNull { r -> r.get() != null }
                        found = ref?.get()
                    }
                    val target = found ?: resolved.sessionTracker.activityRef?.get() as? Activity
                    if (target != null) {
                        // The callback only queues work on ioScope, so stopped is set before that
                        // start actually runs.
                        readyCallback(target)
                        resolved.sessionTracker.stopped = true
                    } else {
                        // No activity exists yet: keep the callback and wait
                        CallbackHolder.callback = readyCallback
                    }
                } else {
                    // Tracking is not ready yet: keep the callback and wait
                    CallbackHolder.callback = readyCallback
                }
                // Set whether the callback ran at once or was stored for later.
                repo.started.set(true)
            }
        }
    }
}
