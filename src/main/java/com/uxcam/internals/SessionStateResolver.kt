package com.uxcam.internals

import kotlinx.coroutines.sync.Mutex

/**
 * Resolves SessionState from lifecycleManager.mutableState
 */
internal class SessionStateResolver(private val lifecycleManager: LifecycleManager) {

    private val stateMutex = Mutex()

    /**
     * Maps SessionState directly from lifecycleManager.mutableState.
     */
    fun getSessionState(): SessionState {
        // Map RecorderState to SessionState
        val currentState = lifecycleManager.mutableState.value
        // Initializing and Stopping both report VERIFIED, so callers cannot tell a starting
        // session from one shutting down. With no else branch, every RecorderState subtype must be
        // listed here.
        return when (currentState) {
            is IdleState -> SessionState.IDLE
            is Verifying -> SessionState.VERIFYING
            is Initializing -> SessionState.VERIFIED
            is Running -> SessionState.ACTIVE
            is Stopping -> SessionState.VERIFIED
            is StoppedState -> SessionState.STOPPED
            is Failed -> SessionState.FAILED
        }
    }
}
