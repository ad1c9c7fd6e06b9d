package com.uxcam.internals

/** Session being cancelled, paired with its session descriptor. */
internal data class CancellingSession(
    val sessionId: String,
    val session: SessionContext?,
) : StopStatus() {
    /**
     * Only the id is printed, since the session may be null while it is being cancelled.
     */
    override fun toString(): String = "Cancelling(session=$sessionId)"
}
