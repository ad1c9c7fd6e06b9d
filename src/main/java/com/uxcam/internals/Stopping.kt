/*
 * Recorder state while the session with this id is stopping.
 */
package com.uxcam.internals

internal data class Stopping(val stoppingSessionId: String) : RecorderState() {
    override fun toString(): String = "Stopping(session=$stoppingSessionId)"
}
