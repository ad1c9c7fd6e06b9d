/*
 * Restarts recording as a fresh session. run stops a Running session through the stop gateway, or
 * for a Verifying one clears the recording flag and launches its cancellation on the session's
 * ioScope without waiting for it. It then calls awaitSessionReady with 2000 ms, resets the session
 * repository, clears backgrounded, ensures the app key and starts with the NewSession trigger.
 */
package com.uxcam.internals

import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.launch

internal class RestartSessionJob(
    private val starter: SdkStarter
) {

    suspend fun run() {
        try {
            // Stop any active or verification session first
            if (starter.getSessionState().stateHolder.stateMachine.state.value is Running) {
                Verbose.i("[NEW_SESSION] Active session detected -> stopping", Verbose.LogTag.SESSION)
                starter.stopGatewayLazy.value.stopSession()
            } else if (starter.getSessionState().stateHolder.stateMachine.state.value is Verifying) {
                Verbose.i("[NEW_SESSION] Verification in progress -> cancelling", Verbose.LogTag.SESSION)
                val sessionState = starter.getSessionState()
                // State is read again so cancellation starts only if the session is still
                // Verifying.
                if (sessionState.stateHolder.stateMachine.state.value is Verifying) {
                    sessionState.sessionRepository.recording = false
                    val cancelTask: suspend () -> Unit = { sessionState.stopSessionAndComplete() }
                    // Run the cancellation on the session scope under a label
                    sessionState.ioScope.launch { LifecycleRunner(cancelTask, "cancel verification").run() }
                }
            }

            // Wait for the session to become ready (2000 ms)
            SdkStarter.awaitSessionReady(starter, 2000L)

            // Reset session-specific state in SessionTracker
            starter.sessionRepository.reset()

            // Ensure backgrounded flag is cleared
            starter.sessionRepository.backgrounded = false

            // Ensure appKey is set
            starter.ensureAppKey()
            starter.startWithTrigger(
                NewSession,
                starter.autoStartEnabled
            )


            val properties = HashMap<String, Any>()
            // The event name comes out as "[ startNewSession ]", sent with an empty property map.
            TelemetryLogger.logEvent(
                "[ #event# ]".replace("#event#", "startNewSession"),
                properties
            )

            Verbose.i("New Session Start requested", Verbose.LogTag.SESSION)
        } catch (e: Exception) {
            // Any failure skips the remaining steps, including the telemetry event, and is logged
            // rather than rethrown.
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to restart session cleanly: ")))
        }
    }
}
