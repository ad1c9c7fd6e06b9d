/*
 * Turns a verification failure into a VerificationFailed event on the listener's events flow,
 * copying its message and retryable flag.
 */
package com.uxcam.internals

internal suspend fun SessionListener.emitVerificationFailed(
    appKey: String,
    reason: String,
    failure: VerificationFailure
) {
    events.emit(
        VerificationFailed(
            appKey = appKey,
            reason = reason,
            errorMessage = failure.message,
            retryable = failure.retryable
        )
    )
}
