package com.uxcam.internals

/** Session being stopped, paired with its session descriptor. */
internal data class StoppingSession(val session: SessionContext) : StopStatus() {
    /**
     * Prints only the session id, not the whole session descriptor.
     */
    override fun toString(): String = "Stopping(session=${session.localSessionId})"
}
