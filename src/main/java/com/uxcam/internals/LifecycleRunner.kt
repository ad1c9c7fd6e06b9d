package com.uxcam.internals

import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose

internal class LifecycleRunner(private val block: suspend () -> Unit, private val name: String) {
    suspend fun run() {
        try {
            block()
        } catch (e: Exception) {
            // Exceptions are logged with the step name and never rethrown to the caller.
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("[LIFECYCLE] Failed to ").append(name).append(": ")))
        }
    }
}
