/*
 * A success carries its context and trigger, a failure its reason and message, a skip its reason
 * and possibly a context; in progress carries nothing.
 */
package com.uxcam.internals

/** A session start's outcome as SdkStarter.handleSessionEvent dispatches it. */
internal sealed class SessionEvent

internal data class SuccessEvent(val sessionContext: SessionContext, val trigger: SessionTrigger) : SessionEvent()

internal data class FailureEvent(val reason: FailureReason, val message: String?) : SessionEvent()

internal data class SkippedEvent(val reason: SkipReason, val sessionContext: SessionContext?) : SessionEvent()

internal object InProgressEvent : SessionEvent() {
    override fun toString(): String = "InProgress"
}
