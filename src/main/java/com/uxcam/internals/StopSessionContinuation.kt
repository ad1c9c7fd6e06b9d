/*
 * Resumes by calling stopSession on the given SessionStopGateway and holds no state.
 */
package com.uxcam.internals

internal class StopSessionContinuation(private val owner: SessionStopGateway) {
    suspend fun resume() {
        owner.stopSession()
    }
}
