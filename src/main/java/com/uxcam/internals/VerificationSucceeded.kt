package com.uxcam.internals

/** Event published when verification succeeds. */
data class VerificationSucceeded(
    val appKey: String,
    val sessionId: String?,
    val settings: VerifiedSettings,
    val isOfflineSession: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
) : Event()
