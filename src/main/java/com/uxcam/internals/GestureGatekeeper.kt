/*
 * Decides whether a gesture may be recorded: it returns true only when a tracker exists,
 * isSdkActive is true, sdkState equals 5 and started is false, and it logs why otherwise.
 */
package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose

internal fun isGestureAllowed(tracker: SessionTracker?): Boolean {
    if (tracker == null) {
        Verbose.debugD("Gesture blocked: session repository unavailable")
        return false
    }
    val isSdkActive = tracker.isSdkActive
    val currentSessionState = tracker.sdkState
    val isPendingPhase2 = tracker.started.get()
    val allowed = isSdkActive && currentSessionState == 5 && !isPendingPhase2
    if (!allowed) {
        Verbose.debugD(
            "Gesture blocked on gatekeeper: sdkActive=$isSdkActive state=$currentSessionState pendingPhase2=$isPendingPhase2"
        )
    }
    return allowed
}
