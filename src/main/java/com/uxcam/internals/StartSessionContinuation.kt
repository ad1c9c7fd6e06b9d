/*
 * Resumes by calling startSession on the given SessionStopGateway and holds no state.
 */
package com.uxcam.internals

internal class StartSessionContinuation(private val owner: SessionStopGateway) {
    suspend fun resume() {
        owner.startSession()
    }
}
