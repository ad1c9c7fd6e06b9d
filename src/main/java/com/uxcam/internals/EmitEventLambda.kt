package com.uxcam.internals

/**
 * Only the message and the retryable flag are forwarded; the reason, retry delay and exception are
 * not.
 */
internal suspend fun SessionListener.emitVerificationFailed(
    siteId: String,
    sessionId: String,
    failure: VerificationFailure
) {
    events.emit(
        VerificationFailed(
            appKey = siteId,
            reason = sessionId,
            errorMessage = failure.message,
            retryable = failure.retryable
        )
    )
}
