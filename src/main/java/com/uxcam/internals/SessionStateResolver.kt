package com.uxcam.internals

import kotlinx.coroutines.sync.Mutex

/**
 * Resolves SessionState from the lifecycle manager's state (stateMachine); SessionManager's
 * stateHolder, whose mutex guards its start checks.
 */
internal class SessionStateResolver(val stateMachine: LifecycleManager) {

    val mutex = Mutex()

    /**
     * Maps SessionState directly from the lifecycle manager's state.
     */
    fun getSessionState(): SessionState {
        // Map RecorderState to SessionState
        val currentState = stateMachine.state.value
        // Initializing and Stopping both report VERIFIED, so callers cannot tell a starting
        // session from one shutting down. Failed is the only subtype left for the else branch.
        return when (currentState) {
            is IdleState -> SessionState.IDLE
            is Verifying -> SessionState.VERIFYING
            is Initializing -> SessionState.VERIFIED
            is Running -> SessionState.ACTIVE
            is Stopping -> SessionState.VERIFIED
            is StoppedState -> SessionState.STOPPED
            else -> SessionState.FAILED
        }
    }
}
