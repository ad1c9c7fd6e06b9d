package com.uxcam.internals

/**
 * The cancel request succeeded.
 *
 * @property localSessionId The local identifier of this session.
 * @property backendSessionId The server-assigned session identifier, if known.
 * @property reason Why this session was cancelled.
 * @property durationMs Duration of the cancellation in milliseconds.
 */
data class SucceededState(
    val localSessionId: String,
    val backendSessionId: String?,
    val reason: CancelReason,
    val durationMs: Long,
    val timestamp: Long = System.currentTimeMillis(),
) : CancelEvent()
