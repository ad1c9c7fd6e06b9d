package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Centralized lifecycle state manager with Mutex-safe transitions.
 * 
 * Transitions:
 * - IDLE/STOPPED/FAILED → VERIFYING (startSession called)
 * - VERIFYING → INITIALIZING(CONTEXT) (verification success)
 * - VERIFYING → FAILED (verification error)
 * - VERIFYING → STOPPING (stopSession called, or startSession with another session)
 * - INITIALIZING(CONTEXT) → INITIALIZING(ACTIVITY) (context phase completed)
 * - INITIALIZING(ACTIVITY) → RUNNING (activity phase completed)
 * - INITIALIZING → STOPPING (stopSession called, or startSession with another session)
 * - RUNNING → STOPPING (stopSession called, or startSession with another session)
 * - STOPPING → VERIFYING (stopCompleted with pending session)
 * - STOPPING → STOPPED (stopCompleted)
 * - any → FAILED (markFailed)
 * - any → IDLE (forceReset)
 * 
 * Other requests are logged and ignored.
 */
internal class LifecycleManager {
    
    /**
     * One lock covers every read-check-write of the state and the pending session, so two
     * concurrent callers cannot both see Idle and both start a session.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow<RecorderState>(IdleState.INSTANCE)
    
    /**
     * Observable state for reactive streams.
     */
    val state: StateFlow<RecorderState> = mutableState.asStateFlow()
    
    /**
     * Pending session ID to start after current stop completes.
     */
    private var pendingSession: String? = null
    
    /**
     * Updates lifecycle state and mirrors to FlagHolder.
     */
    private fun setState(newState: RecorderState) {
        // The state is published before the flag is mirrored. Stopping keeps the previous flag, so
        // it stays true when coming from Running and false when coming from Verifying or
        // Initializing.
        mutableState.value = newState
        
        // Mirror to FlagHolder; Stopping keeps the current flag
        FlagHolder.enabled = when (newState) {
            is Running -> true
            is Stopping -> FlagHolder.enabled
            else -> false
        }
    }
    
    // ===== Command Methods (send actions) =====
    
    /**
     * Request to start a session.
     * 
     * Returns status based on transition rules:
     * - ProceedingStatus: IDLE/STOPPED/FAILED → start verification
     * - AlreadyStartingStatus: Same session already verifying or initializing
     * - AlreadyRunning: Same session already running
     * - RejectedRestart: Trying to restart same session during stop
     * - AlreadyQueued: Same session already queued
     * - QueuedStatus: Different session queued; an active one is stopped first
     */
    suspend fun startSession(sessionId: String): StartStatus = mutex.withLock {
        val current = mutableState.value
        Verbose.debugD("[LIFECYCLE] startSession($sessionId) current=$current")
        
        // Failed is treated like Idle, so a new start is allowed directly after a failure.
        when (current) {
            is Verifying -> {
                if (current.localSessionId == sessionId) {
                    Verbose.debugD("[LIFECYCLE] Same session already verifying, ignoring")
                    AlreadyStartingStatus.INSTANCE
                } else {
                    // Different session - auto-cancel and queue
                    Verbose.debugD("[LIFECYCLE] Different session verifying, auto-cancelling and queueing")
                    // There is only one pending slot. The current session moves to Stopping, and
                    // the caller must wait for onStopCompleted to hand this id back.
                    pendingSession = sessionId
                    setState(Stopping(current.localSessionId))
                    QueuedStatus.INSTANCE
                }
            }
            
            is Initializing -> {
                if (current.sessionContext.localSessionId == sessionId) {
                    Verbose.debugD("[LIFECYCLE] Same session already initializing, ignoring")
                    AlreadyStartingStatus.INSTANCE
                } else {
                    // Different session - auto-cancel and queue
                    Verbose.debugD("[LIFECYCLE] Different session initializing, auto-cancelling and queueing")
                    pendingSession = sessionId
                    setState(Stopping(current.sessionContext.localSessionId))
                    QueuedStatus.INSTANCE
                }
            }
            
            is Running -> {
                if (current.sessionContext.localSessionId == sessionId) {
                    Verbose.debugD("[LIFECYCLE] Same session already running, ignoring")
                    AlreadyRunning.INSTANCE
                } else {
                    // Different session - auto-stop and queue
                    Verbose.debugD("[LIFECYCLE] Different session running, auto-stopping and queueing")
                    pendingSession = sessionId
                    setState(Stopping(current.sessionContext.localSessionId))
                    QueuedStatus.INSTANCE
                }
            }
            
            is Stopping -> {
                when {
                    // This is checked before the pending id, so a session being stopped can never
                    // queue itself to restart. The pending id never equals the stopping id,
                    // because only a different id is queued here.
                    current.stoppingSessionId == sessionId -> {
                        // Trying to restart same session during its stop
                        Verbose.debugW("[LIFECYCLE] REJECTING restart of session being stopped: $sessionId")
                        // Unlike the other results, this one is a fresh instance on each call
                        // rather than a shared object.
                        RejectedRestart()
                    }
                    pendingSession == sessionId -> {
                        // Same session already queued
                        Verbose.debugD("[LIFECYCLE] Same session already queued, ignoring")
                        AlreadyQueued.INSTANCE
                    }
                    else -> {
                        // Different session - queue it
                        Verbose.debugD("[LIFECYCLE] Queueing different session: $sessionId")
                        // The newest request wins. An id queued earlier is overwritten and will
                        // not start, even though its caller also got QueuedStatus.
                        pendingSession = sessionId
                        QueuedStatus.INSTANCE
                    }
                }
            }

            else -> {
                // Idle, Stopped or Failed: can start new session
                setState(Verifying(sessionId))
                Verbose.debugD("[LIFECYCLE] State -> Verifying($sessionId)")
                ProceedingStatus.INSTANCE
            }
        }
    }
    
    /**
     * Request to stop current session.
     * 
     * Returns:
     * - StoppingSession: Stopping an active (Running) session → stop services
     * - CancellingSession: Cancelling verification/init
     * - AlreadyStoppingStatus: Already in stopping state
     * - NotRunningStatus: Not in Running/Verifying/Initializing state
     */
    suspend fun stopSession(): StopStatus = mutex.withLock {
        val current = mutableState.value
        Verbose.debugD("[LIFECYCLE] stopSession() current=$current")
        
        when (current) {
            is Running -> {
                val sessionContext = current.sessionContext
                // The context is returned so the caller can stop the services of the running
                // session.
                setState(Stopping(sessionContext.localSessionId))
                Verbose.debugD("[LIFECYCLE] State -> Stopping(${sessionContext.localSessionId})")
                StoppingSession(sessionContext)
            }
            
            is Verifying -> {
                val sessionId = current.localSessionId
                setState(Stopping(sessionId))
                Verbose.debugD("[LIFECYCLE] State -> Stopping($sessionId) [cancelling verification]")
                // The context is null because no SessionContext exists before verification
                // completes.
                CancellingSession(sessionId, null)
            }
            
            is Initializing -> {
                val sessionContext = current.sessionContext
                setState(Stopping(sessionContext.localSessionId))
                Verbose.debugD("[LIFECYCLE] State -> Stopping(${sessionContext.localSessionId}) [cancelling init]")
                CancellingSession(sessionContext.localSessionId, sessionContext)
            }
            
            is Stopping -> {
                Verbose.debugD("[LIFECYCLE] Already stopping, ignoring")
                AlreadyStoppingStatus.INSTANCE
            }
            
            else -> {
                Verbose.debugD("[LIFECYCLE] Not running, nothing to stop")
                NotRunningStatus.INSTANCE
            }
        }
    }
    
    /**
     * Clears the pending session if it matches [localSessionId].
     * Returns true if it was cleared, false otherwise.
     */
    suspend fun clearPendingSession(localSessionId: String): Boolean = mutex.withLock {
        // Only a matching id is cleared, so cancelling a stale request never drops a newer queued
        // session.
        if (pendingSession == localSessionId) {
            pendingSession = null
            true
        } else {
            false
        }
    }
    
    /**
     * Force reset to IDLE (recovery scenario).
     */
    suspend fun forceReset() = mutex.withLock {
        Verbose.debugW("[LIFECYCLE] Force reset to IDLE from ${mutableState.value}")
        // The pending id is dropped so a stale queued session cannot be started by a later
        // Stopping to onStopCompleted cycle.
        pendingSession = null
        setState(IdleState.INSTANCE)
    }
    
    /**
     * Mark state as Failed and clear the pending session.
     */
    suspend fun markFailed(reason: ErrorCode, message: String?) = mutex.withLock {
        Verbose.debugW("[LIFECYCLE] Transition to Failed($reason) from ${mutableState.value}")
        // Unlike onVerificationFailed, this applies from any state and does not check the session
        // id.
        pendingSession = null
        setState(Failed(reason, message))
    }
    
    /**
     * Mark session verification as complete, transition to INITIALIZING (context phase).
     * 
     * @param sessionContext The verified session context
     * @return true if transition occurred, false if ignored (wrong state or stale session)
     */
    suspend fun onVerificationCompleted(sessionContext: SessionContext): Boolean = mutex.withLock {
        val current = mutableState.value
        
        // The id must match so that a verification result arriving after its session was cancelled
        // or replaced is discarded.
        if (current is Verifying && current.localSessionId == sessionContext.localSessionId) {
            setState(Initializing(sessionContext, InitializationPhase.CONTEXT))
            Verbose.debugD("[LIFECYCLE] State -> Initializing(${sessionContext.localSessionId}, CONTEXT)")
            true
        } else {
            Verbose.debugW("[LIFECYCLE] verificationCompleted ignored - state=$current, expected Verifying(${sessionContext.localSessionId})")
            false
        }
    }
    
    /**
     * Mark the context phase of initialization complete, move to the activity phase.
     * 
     * @param sessionContext The session context being initialized
     * @return true if transition occurred, false if ignored (wrong state, phase or stale session)
     */
    suspend fun onContextPhaseCompleted(sessionContext: SessionContext): Boolean = mutex.withLock {
        val current = mutableState.value
        
        // The phase check keeps the order CONTEXT then ACTIVITY, and a repeated context completion
        // is ignored.
        if (current is Initializing && current.sessionContext.localSessionId == sessionContext.localSessionId &&
            current.phase == InitializationPhase.CONTEXT
        ) {
            // The stored context is replaced by the argument, not by the one held in the current
            // state.
            setState(Initializing(sessionContext, InitializationPhase.ACTIVITY))
            Verbose.debugD("[LIFECYCLE] State -> Initializing(${sessionContext.localSessionId}, ACTIVITY)")
            true
        } else {
            Verbose.debugW("[LIFECYCLE] contextPhaseCompleted ignored - state=$current")
            false
        }
    }
    
    /**
     * Complete stop operation, transition to STOPPED or VERIFYING (if pending).
     * Clears pending session.
     * 
     * @return Pending session ID if one was queued, null otherwise
     */
    suspend fun onStopCompleted(): String? = mutex.withLock {
        val current = mutableState.value
        Verbose.debugD("[LIFECYCLE] stopCompleted() current=$current")
        
        if (current is Stopping) {
            val pending = pendingSession
            // The pending id is consumed exactly once. With the state already Verifying(pending),
            // a concurrent startSession for the same id gets AlreadyStarting.
            pendingSession = null
            
            if (pending != null) {
                setState(Verifying(pending))
                Verbose.debugD("[LIFECYCLE] State -> Verifying($pending) [pending session]")
                // The caller must run verification for this id. The state has already moved, and
                // nothing else starts it.
                pending
            } else {
                setState(StoppedState.INSTANCE)
                Verbose.debugD("[LIFECYCLE] State -> Stopped")
                null
            }
        } else {
            // Null is also returned here, so a null result alone does not show that a stop
            // actually completed.
            Verbose.debugW("[LIFECYCLE] stopCompleted called but not in Stopping state")
            null
        }
    }
    
    /**
     * Handle verification failure.
     * Transition to FAILED state.
     * 
     * @param reason Error code identifying the failure type
     * @param message Human-readable error message
     */
    suspend fun onVerificationFailed(expectedSessionId: String, reason: ErrorCode, message: String?) = mutex.withLock {
        val current = mutableState.value
        
        // A failure for a session that is no longer verifying, such as one already cancelled or
        // replaced, is ignored and leaves the state unchanged.
        if (current is Verifying && current.localSessionId == expectedSessionId) {
            setState(Failed(reason, message))
            Verbose.debugD("[LIFECYCLE] State -> Failed($reason, $message)")
        } else {
            Verbose.debugW("[LIFECYCLE] verificationFailed ignored - state=$current")
        }
    }
    
    /**
     * Mark session initialization complete, transition to RUNNING.
     * 
     * Only applies in the activity phase of INITIALIZING.
     * 
     * @param sessionContext The resolved session context
     * @return true if transitioned to RUNNING, false if ignored (wrong state, phase or stale session)
     */
    suspend fun onActivityPhaseCompleted(sessionContext: SessionContext): Boolean = mutex.withLock {
        val current = mutableState.value
        
        // The activity phase must already be reached. A completion sent during the CONTEXT phase
        // is ignored and does not skip it.
        if (current is Initializing && current.sessionContext.localSessionId == sessionContext.localSessionId &&
            current.phase == InitializationPhase.ACTIVITY
        ) {
            setState(Running(sessionContext))
            Verbose.debugD("[LIFECYCLE] State -> Running(${sessionContext.localSessionId})")
            true
        } else {
            Verbose.debugW("[LIFECYCLE] activityPhaseCompleted ignored - state=$current")
            false
        }
    }

    // ===== Query Methods =====

    /**
     * Whether work for [localSessionId] should continue, i.e. it is the session
     * currently verifying, initializing or running.
     */
    suspend fun shouldProceed(localSessionId: String): Boolean = mutex.withLock {
        val current = mutableState.value
        // Stopping yields false even for the session being stopped, so its in-flight work should
        // end.
        val proceed = when (current) {
            is Verifying -> current.localSessionId == localSessionId
            is Initializing -> current.sessionContext.localSessionId == localSessionId
            is Running -> current.sessionContext.localSessionId == localSessionId
            else -> false
        }
        if (!proceed) {
            Verbose.debugD("[LIFECYCLE] shouldProceed($localSessionId) = false, current=$current")
        }
        proceed
    }
}
