package com.uxcam.internals

internal class SessionContinuation(private val owner: SessionManager) {
    suspend fun resume() {
        // Delegates to startSession on owner, not to the tryStartSession path.
        owner.startSession()
    }
}
