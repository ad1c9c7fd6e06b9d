/*
 * Start status carrying a rejection reason, by default a restart during stop.
 */
package com.uxcam.internals

internal data class RejectedRestart(
    val reason: String = "Cannot restart session being stopped",
) : StartStatus() {
    override fun toString(): String = "Rejected(reason=$reason)"
}
