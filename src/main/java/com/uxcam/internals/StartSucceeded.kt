/*
 * Start outcome for a successful start. startedAt defaults to the wall-clock milliseconds at
 * construction, and toString labels it Success.
 */
package com.uxcam.internals

internal data class StartSucceeded(val sessionContext: SessionContext, val startedAt: Long = System.currentTimeMillis(), val trigger: SessionTrigger) : StartOutcome() {
    override fun toString(): String =
        "Success(sessionContext=$sessionContext, startedAt=$startedAt, trigger=$trigger)"
}
