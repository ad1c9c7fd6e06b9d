/*
 * Start outcome for a skipped start, with the reason, an optional message and the trigger; the
 * session context may be null. toString labels it Skipped.
 */
package com.uxcam.internals

internal data class StartSkipped(val reason: SkipReason, val message: String? = null, val trigger: SessionTrigger, val sessionContext: SessionContext? = null) : StartOutcome() {
    override fun toString(): String =
        "Skipped(reason=$reason, message=$message, trigger=$trigger, sessionContext=$sessionContext)"
}
