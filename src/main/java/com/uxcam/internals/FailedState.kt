package com.uxcam.internals

/**
 * The cancel request failed.
 *
 * @param error Human-readable error description.
 * @param retryable Whether the operation can be retried.
 */
data class FailedState(
    val localSessionId: String?,
    val backendSessionId: String?,
    val reason: CancelReason?,
    val error: String?,
    val retryCount: Int = 0,
    val retryable: Boolean = true,
    val timestamp: Long = System.currentTimeMillis(),
) : CancelEvent()
