/*
 * A failed verification result with its error code, message, retry flag, optional delay in seconds
 * and cause; it prints as Failure, without the class name.
 */
package com.uxcam.internals

/**
 * Defaults to retryable, with no retry delay set.
 */
internal data class VerificationFailure(
    val reason: ErrorCode,
    val message: String?,
    val retryable: Boolean = true,
    val retryAfterSeconds: Int? = null,
    val exception: Throwable? = null
) : SyncResult() {
    override fun toString(): String =
        "Failure(reason=$reason, message=$message, retryable=$retryable, retryAfterSeconds=$retryAfterSeconds, exception=$exception)"
}
