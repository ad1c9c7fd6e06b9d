/*
 * Clears a session's bookkeeping from the CancelGateway registry after a five-minute delay. It
 * does this only when the session is no longer the current one and its state is CANCELLED or
 * FAILED. Any exception is logged rather than thrown.
 */
package com.uxcam.internals

import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.delay

internal class CancelledSessionCleanupTask(
    private val registry: CancelGateway,
    private val sessionId: String
) {
    suspend fun run() {
        try {
            // 300000 ms is five minutes. The state is read only after this wait, so it reflects
            // any change made during the delay.
            delay(300000L)
            if (!CancelGateway.isCurrentSession(sessionId)) {
                val reference = registry.sessionStates[sessionId]
                // A session with no state entry counts as IDLE, so its maps are left untouched.
                val state: CancelGatewayState = if (reference == null) CancelGatewayState.IDLE else reference.get()
                if (state == CancelGatewayState.CANCELLED || state == CancelGatewayState.FAILED) {
                    registry.sessionStates.remove(sessionId)
                    registry.sessionMutexes.remove(sessionId)
                    registry.sessionStateFlows.remove(sessionId)
                    registry.stateTimestamps.remove(sessionId)
                    Verbose.d("[CANCEL_GATEWAY] Scheduled cleanup completed for session: $sessionId", Verbose.LogTag.SESSION)
                }
            }
        } catch (e: Exception) {
            Verbose.e(
                ErrorFormatter.format(e, StringBuilder("[CANCEL_GATEWAY] Scheduled cleanup error for ").append(sessionId).append(": ")),
                Verbose.LogTag.SESSION
            )
        }
    }
}
