package com.uxcam.internals

internal class StopSessionContinuation2(private val owner: SessionConfig2) {
    suspend fun resume() {
        // Delegates to stopSession on owner.
        owner.stopSession()
    }
}
