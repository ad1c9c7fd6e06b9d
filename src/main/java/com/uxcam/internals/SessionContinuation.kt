package com.uxcam.internals

internal class SessionContinuation(private val owner: SessionManager) {
    suspend fun resume() {
        // Delegates to startSession on owner, not to the start path.
        owner.startSession()
    }
}
