/*
 * Decides whether a screen-tag request for an activity is accepted. It checks SDK initialization,
 * session readiness, the request epoch, then whether the activity is resumed and focused, in that
 * order. The first failed check returns a PolicyResult with its DenialReason, and passing them all
 * returns one with no reason.
 */
package com.uxcam.internals

import android.app.Activity

/**
 * Evaluates whether a screen-tag request should be accepted.
 */
class ActivityGate(
    private val sessionRepository: SessionTracker,
) {
    val trackedActivities = LinkedHashMap<Any?, Any?>()

    fun evaluate(
        activity: Activity,
        request: ScreenTagRequest,
        tracker: ActivityFocusState,
        stateStore: ScreenTagState,
        isInitialized: Boolean,
    ): PolicyResult {
        if (!isInitialized) {
            return PolicyResult(DenialReason.SDK_NOT_INITIALIZED)
        }

        if (!sessionRepository.ready.get()) {
            return PolicyResult(DenialReason.SESSION_INACTIVE)
        }

        val currentResumeTime = sessionRepository.resumeTime
        // A resumeTime of zero or less skips this check; with resumeTime 1500, a request epoch of
        // 1400 is denied.
        if (currentResumeTime > 0L && request.epoch != currentResumeTime) {
            return PolicyResult(DenialReason.EPOCH_MISMATCH)
        }

        val activityId = System.identityHashCode(activity)
        if (activityId !in tracker.activityIds) {
            return PolicyResult(DenialReason.ACTIVITY_NOT_RESUMED)
        }

        // Automatic requests with a single resumed activity skip the focus check.
        if (request.mode == ScreenTagMode.AUTO && tracker.activityIds.size <= 1) {
            return PolicyResult()
        }

        // Either the tracked focus flag or live window focus is enough, and a hasWindowFocus call
        // that throws counts as unfocused.
        val hasFocus = tracker.focusByActivity[activityId] == true
            || (try { activity.hasWindowFocus() } catch (e: Exception) { false })
        if (!hasFocus) {
            return PolicyResult(DenialReason.ACTIVITY_NOT_FOCUSED)
        }

        return PolicyResult()
    }
}
