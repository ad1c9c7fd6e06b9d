package com.uxcam.internals

import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the context of the running session; set when a session starts, read by cancel, upload and
 * logging code (and from Java as a static field).
 */
internal object CurrentSessionHolder {
    @JvmField
    val current = AtomicReference<SessionContext?>(null)
}
