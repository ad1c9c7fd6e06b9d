/*
 * Verification limits on pending sessions and offline videos, each null by default.
 */
package com.uxcam.internals

internal data class VerifyLimits(
    val maxPendingSessions: Int? = null,
    val maxOfflineVideos: Int? = null,
)
