package com.uxcam.internals

/**
 * The cancel request was skipped because the session is already in a cancelled state.
 *
 * @param reason Always "ALREADY_CANCELLED".
 */
data class SkippedState(
    val reason: String = "ALREADY_CANCELLED",
    val message: String? = "Precondition not met",
    val timestamp: Long = System.currentTimeMillis(),
) : CancelEvent()
