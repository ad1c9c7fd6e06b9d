package com.uxcam.internals

internal data class AlreadyInProgress2(val trigger: SessionTrigger) : StartOutcome() {
    /**
     * Prints as AlreadyInProgress so the log drops the numeric suffix.
     */
    override fun toString(): String = "AlreadyInProgress(trigger=$trigger)"
}
