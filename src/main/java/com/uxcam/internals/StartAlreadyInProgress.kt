package com.uxcam.internals

internal data class StartAlreadyInProgress(val trigger: SessionTrigger) : StartOutcome() {
    /**
     * Prints as AlreadyInProgress, without the Start prefix.
     */
    override fun toString(): String = "AlreadyInProgress(trigger=$trigger)"
}
