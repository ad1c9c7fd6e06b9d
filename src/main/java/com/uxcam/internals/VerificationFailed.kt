/*
 * Event recording why a check for an app key failed, whether retrying is allowed, and when.
 */
package com.uxcam.internals

data class VerificationFailed(
    val appKey: String,
    val reason: String,
    val errorMessage: String?,
    val retryable: Boolean,
    val timestamp: Long = System.currentTimeMillis()
) : Event()
