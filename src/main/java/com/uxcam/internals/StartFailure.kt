/*
 * Start outcome for a failed start, carrying the reason, the optional message and exception, and
 * the trigger; toString labels it Failure.
 */
package com.uxcam.internals

internal data class StartFailure(val reason: FailureReason, val message: String? = null, val exception: Throwable? = null, val trigger: SessionTrigger) : StartOutcome() {
    override fun toString(): String =
        "Failure(reason=$reason, message=$message, exception=$exception, trigger=$trigger)"
}
