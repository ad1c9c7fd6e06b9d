package com.uxcam.internals

/** Trigger used when verification is started from inside the SDK. */
internal data class InternalTrigger(val reason: String = "validateAndStartVerification") : SessionTrigger() {
    /**
     * The short log form keeps the reason, which defaults to a fixed label.
     */
    override fun toString(): String = "Internal(reason=$reason)"
}
