package com.uxcam.internals

/**
 * What a verification says about the session beside its settings. isOfflineVerification marks
 * settings that came from the cache instead of the backend; expirationTime is in seconds.
 */
internal data class SessionLimits(
    val verificationTime: Long = System.currentTimeMillis(),
    val expirationTime: Long = 0L,
    val verifyLimits: VerifyLimits? = null,
    val isOfflineSession: Boolean = false,
    val isOfflineVerification: Boolean = false,
)
