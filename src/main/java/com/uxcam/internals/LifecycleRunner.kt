package com.uxcam.internals

import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CancellationException

internal class LifecycleRunner(private val block: suspend () -> Unit, private val name: String) {
    suspend fun run() {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other exceptions are logged with the step name and never rethrown to the caller.
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("[LIFECYCLE] Failed to ").append(name).append(": ")))
        }
    }
}
