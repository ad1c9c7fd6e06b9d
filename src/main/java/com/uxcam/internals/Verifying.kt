/*
 * Recorder state while the session with this local id is being verified.
 */
package com.uxcam.internals

internal data class Verifying(val localSessionId: String) : RecorderState() {
    override fun toString(): String = "Verifying(session=$localSessionId)"
}
