/*
 * Wraps a boolean callback so it can be run later with a fixed flag value.
 */
package com.uxcam.internals

internal class BooleanCallbackTask(
    private val callback: (Boolean) -> Unit,
    private val flag: Boolean,
) {
    suspend fun run() {
        callback(flag)
    }
}
