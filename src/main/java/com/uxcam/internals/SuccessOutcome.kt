/*
 * Screen-tag outcome for an accepted tag, carrying the screen id and name, its epoch and the
 * latency in milliseconds.
 */
package com.uxcam.internals

internal data class SuccessOutcome(
    val screenId: String,
    val screenName: String,
    val epoch: Long,
    val latencyMs: Long,
) : ScreenTagOutcome() {
    override fun toString(): String =
        "Success(screenId=$screenId, screenName=$screenName, epoch=$epoch, latencyMs=$latencyMs)"
}
