package com.uxcam.internals

internal class StartContinuation(private val owner: SessionManager) {
    suspend fun resume() {
        // Delegates to start on owner (the path reporting a SessionEvent) and holds no state of its
        // own.
        owner.start(InternalTrigger(), false)
    }
}
