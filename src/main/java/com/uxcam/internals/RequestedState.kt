package com.uxcam.internals

/**
 * The cancel action has been requested.
 *
 * @param localSessionId The local identifier of this session.
 * @param reason Why this session is being cancelled.
 * @param trigger What triggered the cancellation.
 */
data class RequestedState(
    val localSessionId: String,
    val reason: CancelReason,
    val trigger: CancelCause,
    val timestamp: Long = System.currentTimeMillis(),
) : CancelEvent()
