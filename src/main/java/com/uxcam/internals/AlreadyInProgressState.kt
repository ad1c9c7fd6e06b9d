package com.uxcam.internals

/**
 * A second cancel request was attempted while one is already in progress.
 */
data class AlreadyInProgressState(
    val localSessionId: String,
    val timestamp: Long = System.currentTimeMillis(),
) : CancelEvent()
