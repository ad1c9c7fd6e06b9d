package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose

/**
 * Starts a session through the session manager and handles the resulting event.
 */
internal class GatewayStartTask(
    private val controller: SdkStarter,
    private val trigger: SessionTrigger,
    private val resetOnExit: Boolean
) {

    /**
     * Starts the session through the session manager,
     * then passes the resulting event to the controller.
     * Resets the initialization flag on exit if requested.
     */
    suspend fun run() {
        try {
            // Nested try, so the finally block still runs if notifyVerificationFailed throws
            // inside the catch.
            try {
                val sessionMgr = controller.getSessionState()
                val event = sessionMgr.start(trigger, false)
                SdkStarter.handleSessionEvent(controller, event)
            } catch (e: Exception) {
                Verbose.debugE("Failed to start session through gateway: ${e.message}")
                controller.sessionRepository.sdkState = 2
                controller.notifyVerificationFailed(e.message)
            }
        } finally {
            // Runs on success, failure or cancellation alike, clearing initialized whenever
            // resetOnExit is true.
            if (resetOnExit) {
                controller.sessionRepository.initialized.set(false)
            }
        }
    }
}
