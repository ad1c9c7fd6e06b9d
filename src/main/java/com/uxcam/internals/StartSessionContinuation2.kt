package com.uxcam.internals

internal class StartSessionContinuation2(private val owner: SessionConfig2) {
    suspend fun resume() {
        // Delegates to startSession on owner.
        owner.startSession()
    }
}
