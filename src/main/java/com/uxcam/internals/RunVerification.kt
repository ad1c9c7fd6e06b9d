package com.uxcam.internals

/** Request to run verification for a trigger. */
internal data class RunVerification(
    val trigger: SessionTrigger,
    val triggerType: String,
    val appKey: String,
    val verificationContext: VerificationContext?,
    val localSessionId: String,
    val queued: Boolean,
) : JobState()
