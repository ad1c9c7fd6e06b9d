/*
 * Screen-tag outcome recording the denial reason and details for a skipped tag.
 */
package com.uxcam.internals

internal data class SkippedOutcome(
    val reason: DenialReason,
    val details: String,
) : ScreenTagOutcome() {
    override fun toString(): String = "Skipped(reason=$reason, details=$details)"
}
