/*
 * Recorder state for a session still initializing; toString shows only its local session id and
 * phase.
 */
package com.uxcam.internals

internal data class Initializing(val sessionContext: SessionContext, val phase: InitializationPhase) : RecorderState() {
    override fun toString(): String = "Initializing(session=${sessionContext.localSessionId}, phase=$phase)"
}
