package com.uxcam.internals

internal class StartContinuation(private val owner: SessionManager) {
    suspend fun resume() {
        // Delegates to tryStartSession on owner and holds no state of its own.
        owner.tryStartSession()
    }
}
