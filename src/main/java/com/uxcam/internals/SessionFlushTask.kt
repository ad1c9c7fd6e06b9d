/*
 * Passes the listener to the gateway's session stopper with fixed arguments, and does nothing when
 * no stopper is set.
 */
package com.uxcam.internals

internal class SessionFlushTask(
    private val registry: CancelGateway,
    private val payload: ChangeListener,
) {
    suspend fun run() {
        registry.sessionStopper?.request(
            true,
            "",
            true,
            payload
        )
    }
}
