/*
 * Recorder state for an active session; toString prints only its local session id.
 */
package com.uxcam.internals

internal data class Running(val sessionContext: SessionContext) : RecorderState() {
    override fun toString(): String = "Running(session=${sessionContext.localSessionId})"
}
