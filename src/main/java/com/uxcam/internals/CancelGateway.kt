/*
 * Cancels whichever session DataModelConfig.currentSessionId names at call time, guarding each
 * local session id with an atomic state, a mutex and a state flow. cancelSession claims the
 * session by moving its state to CANCELLING, takes that session's mutex and picks a backend id. It
 * then calls markSessionCancelled, which writes the error code, stops any verification, sets the
 * global cancel flag, and either queues a backend cancel mapping, calls the cancel RPC directly,
 * or stops the recording first. Every state change goes through setSessionState, which keeps the
 * maps, flows and global mirror in step. Sixty seconds after a CANCELLED or FAILED result, a
 * coroutine in the gateway's own scope clears that session's entries.
 */
package com.uxcam.internals

import android.content.Context
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.FilePath
import com.uxcam.screenaction.utils.Util
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Central gateway for all cancel requests with state management and idempotency protection.
 * 
 * State Machine:
 * - IDLE -> CANCELLING (when cancel starts)
 * - CANCELLING -> CANCELLED (on success)
 * - CANCELLING -> FAILED (on failure)
 * - CANCELLED/FAILED -> CANCELLING (new cancel request)
 * 
 * Protection:
 * - Per-session mutex ensures only one cancel per session at a time
 * - State tracking prevents concurrent cancels for the same session
 * - Clear error messages when cancel is already in progress
 */
internal class CancelGateway(
    context: Context,
    sessionRepository: SessionTracker,
    private val cancelStateManager: CancelStateManager,
    private val cancelRepository: SessionCanceller,
    internal val sessionSync: SessionUploadManager?,
    private val sessionManager: SessionManager?,
    internal val sessionStopper: SessionStopGateway?,
    private val cancelEventTracker: CancelEventTracker?
) {
    /**
     * These two mirror the state of whichever session is current when setSessionState runs;
     * changes to any other session never reach them.
     */
    private val globalState = AtomicReference(CancelGatewayState.IDLE)
    private val globalStateFlow = MutableStateFlow(CancelGatewayState.IDLE)
    /**
     * These four maps are keyed by local session id and filled lazily with getOrPut; the delayed
     * cleanup in cancelSession removes all four entries together.
     */
    internal val sessionStates = ConcurrentHashMap<String, AtomicReference<CancelGatewayState>>()
    internal val sessionMutexes = ConcurrentHashMap<String, Mutex>()
    internal val sessionStateFlows = ConcurrentHashMap<String, MutableStateFlow<CancelGatewayState>>()
    /**
     * Holds the wall-clock millisecond time of a session's last move to CANCELLED or FAILED, and
     * is written only by setSessionState.
     */
    internal val stateTimestamps = ConcurrentHashMap<String, Long>()
    /**
     * Cleanup timers, stop calls and stop callbacks run in this scope, so they go on after
     * cancelSession has returned to its caller.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    
    /**
     * The session to cancel is not a parameter: it is read from DataModelConfig.currentSessionId
     * at entry.
     */
    suspend fun cancelSession(
        cause: CancelCause,
        reason: CancelReason? = null
    ): CancelOutcome {
        val sessionId = DataModelConfig.currentSessionId ?: ""
        
        val sessionState = sessionStates.getOrPut(sessionId) {
            AtomicReference(CancelGatewayState.IDLE)
        }
        // This snapshot decides the branches below, the Skipped check and the rollback after an
        // interrupted lock wait, even if the live value changes meanwhile.
        val currentState = sessionState.get()
        
        if (currentState == CancelGatewayState.CANCELLING) {
            Verbose.w(
                "[CANCEL_GATEWAY] Cancel already in progress for session $sessionId",
                Verbose.LogTag.SESSION
            )
            try {
                cancelEventTracker?.trackEvent(
                    AlreadyInProgressState(sessionId)
                )
            } catch (e: Exception) {
            }
            return AlreadyInProgress(sessionId)
        }
        
        // Example: two callers both read IDLE. The first compareAndSet succeeds and returns true;
        // the second fails, rereads CANCELLING and gets false, so it returns AlreadyInProgress.
        // From CANCELLED or FAILED the plain set lets the request through, and the mutex below
        // then runs such requests one after another.
        val canCancel = when (currentState) {
            CancelGatewayState.IDLE -> {
                if (sessionState.compareAndSet(CancelGatewayState.IDLE, CancelGatewayState.CANCELLING)) {
                    true
                } else {
                    sessionState.get() != CancelGatewayState.CANCELLING
                }
            }
            CancelGatewayState.CANCELLING -> false
            CancelGatewayState.CANCELLED, CancelGatewayState.FAILED -> {
                sessionState.set(CancelGatewayState.CANCELLING)
                true
            }
        }
        
        if (!canCancel) {
            try {
                cancelEventTracker?.trackEvent(
                    AlreadyInProgressState(sessionId)
                )
            } catch (e: Exception) {
            }
            return AlreadyInProgress(sessionId)
        }
        
        // One mutex serves every request for this id until the cleanup removes it, and a later
        // request then gets a new one.
        val sessionMutex = sessionMutexes.getOrPut(sessionId) {
            Mutex()
        }
        // The lock is taken before try, and the finally unlocks it on every exit, including the
        // Skipped return. A caller cancelled while waiting for it leaves the state as it found it.
        try {
            sessionMutex.lock()
        } catch (e: CancellationException) {
            sessionState.set(currentState)
            throw e
        }
        try {
            // The clock starts after the lock is held, so the durationMs sent with SucceededState
            // leaves out time spent waiting for the mutex.
            val startTime = System.currentTimeMillis()
            
            // A current session that was already CANCELLED when this request came is not cancelled
            // twice, and keeps that state.
            if (isCurrentSession(sessionId) && currentState == CancelGatewayState.CANCELLED) {
                sessionState.set(CancelGatewayState.CANCELLED)
                Verbose.i(
                    "[CANCEL_GATEWAY] Cancel skipped: ${CancelNotice.ALREADY_CANCELLED}",
                    Verbose.LogTag.SESSION
                )
                cancelEventTracker?.trackEvent(
                    SkippedState()
                )
                return Skipped()
            }
            
            // The compareAndSet above changes only the AtomicReference; this call also publishes
            // CANCELLING to the session flow and, for the current session, to the global state.
            setSessionState(sessionId, CancelGatewayState.CANCELLING)
            
            // An explicit reason wins; otherwise the cause maps to one, e.g. a DataFilterCause
            // gives DATA_FILTER.
            val effectiveReason = reason ?: cause.toCancelReason()
            val currentSessionBackendId = CurrentSessionHolder.current.get()?.backendSessionId
            // A non-empty holder id is used for the current session; otherwise
            // resolveBackendSessionId falls back to the id stored in the session's directory, or
            // null.
            val backendSessionId = if (isCurrentSession(sessionId) && !currentSessionBackendId.isNullOrEmpty()) {
                currentSessionBackendId
            } else {
                resolveBackendSessionId(sessionId)
            }
            
            Verbose.i(
                "[CANCEL_GATEWAY] Cancelling session: local=$sessionId, backend=$backendSessionId, reason=$effectiveReason",
                Verbose.LogTag.SESSION
            )
            
            cancelEventTracker?.trackEvent(
                RequestedState(sessionId, effectiveReason, cause)
            )
            
            // These flags choose the path in markSessionCancelled. Example: a current session with
            // a backend id and FlagHolder.enabled is active; the same session with the flag off
            // goes to the immediate RPC instead.
            val isCurrentPending = isCurrentSession(sessionId)
            val isActive = backendSessionId != null && isCurrentPending && FlagHolder.enabled
            val isVerifying = isCurrentPending && sessionManager != null &&
                    sessionManager.lifecycleManager.state.value is Verifying
            
            // Exceptions escaping here lead to FAILED. Failures inside cancelBackendSession, the
            // verification reset and triggerStop are caught there and do not.
            markSessionCancelled(sessionId, backendSessionId, effectiveReason, isCurrentPending, isActive, isVerifying)
            
            // CANCELLED is set when markSessionCancelled returns, while a launched stop or
            // verification reset may still be running.
            setSessionState(sessionId, CancelGatewayState.CANCELLED)
            
            val durationMs = System.currentTimeMillis() - startTime
            
            cancelEventTracker?.trackEvent(
                SucceededState(sessionId, backendSessionId, effectiveReason, durationMs)
            )
            // After 60000 ms (60 s), all per-session bookkeeping is dropped, unless a later cancel
            // for the same id is running then. A later cancel then starts from IDLE with a fresh
            // mutex. Within those 60 s the terminal state stays visible.
            scope.launch {
                delay(60000)
                if (sessionStates[sessionId]?.get() == CancelGatewayState.CANCELLING) return@launch
                sessionStates.remove(sessionId)
                sessionMutexes.remove(sessionId)
                sessionStateFlows.remove(sessionId)
                stateTimestamps.remove(sessionId)
            }
            
            return Success(sessionId, effectiveReason)
            
        } catch (e: Exception) {
            setSessionState(sessionId, CancelGatewayState.FAILED)
            
            // The backend id is looked up again here, and the event carries the raw reason
            // argument, which is null when only a cause was given.
            val backendSessionId = resolveBackendSessionId(sessionId)
            cancelEventTracker?.trackEvent(
                FailedState(sessionId, backendSessionId, reason, e.message)
            )
            scope.launch {
                delay(60000)
                if (sessionStates[sessionId]?.get() == CancelGatewayState.CANCELLING) return@launch
                sessionStates.remove(sessionId)
                sessionMutexes.remove(sessionId)
                sessionStateFlows.remove(sessionId)
                stateTimestamps.remove(sessionId)
            }
            // The caller's cancellation goes on to it, after the session is marked FAILED as for
            // any error.
            if (e is CancellationException) throw e
            
            // A thrown exception with no message still yields a Failure, with a fixed text.
            return Failure(e.message ?: "Unknown error")
        } finally {
            sessionMutex.unlock()
        }
    }
    
    /**
     * Runs its steps in a fixed order: local error code, verification stop, global flag, backend
     * action, and last the upload-manager notice, which waits for the stop on the active path.
     */
    private suspend fun markSessionCancelled(
        localSessionId: String,
        backendSessionId: String?,
        reason: CancelReason,
        isCurrentPending: Boolean,
        isActive: Boolean,
        isVerifying: Boolean
    ) {
        // The error code is written, keyed by the local id, only when an upload manager was
        // supplied.
        sessionSync?.let {
            ManifestFiles.setErrorCode(localSessionId, reason.code)
            Verbose.debugD("[STATE-MANAGER] Marked session as cancelled: local=$localSessionId reason=${reason.code}", Verbose.LogTag.SESSION_UPLOAD)
        }
        Verbose.i(
            "[CANCEL_GATEWAY] Marked session as cancelled locally: local=$localSessionId, reason=$reason",
            Verbose.LogTag.SESSION
        )
        
        // The live lifecycle state is checked again because it may have left Verifying since the
        // flag was computed; recording is turned off at once, while the reset runs later on the
        // manager's IO scope.
        if (isVerifying) {
            sessionManager?.let { impl ->
                if (impl.lifecycleManager.state.value is Verifying) {
                    impl.sessionRepository.recording = false
                    
                    impl.ioScope.launch {
                        try {
                            // The verification is dropped by resetting the lifecycle to idle.
                            impl.lifecycleManager.forceReset()
                        } catch (e: Exception) {
                            Verbose.w(
                                "[CANCEL_GATEWAY] Cancel verification cleanup failed: ${e.message}",
                                Verbose.LogTag.SESSION
                            )
                        }
                    }
                }
            }
            Verbose.d("[CANCEL_GATEWAY] Cancelled verification", Verbose.LogTag.SESSION)
        }
        
        // isCurrentPending is an earlier snapshot, so the session is checked again; if another
        // session has become current, the global flag is left alone.
        if (isCurrentPending && isCurrentSession(localSessionId)) {
            DataModelConfig.cancelSession = true
            Verbose.d(
                "[CANCEL_GATEWAY] Set global cancel flag for current session $localSessionId",
                Verbose.LogTag.SESSION
            )
        }
        
        // With no backend id, nothing is sent to the backend. Otherwise an active session gets a
        // queued mapping (its stop follows), a current inactive session gets the RPC now, and a
        // session that is not current gets a queued mapping.
        backendSessionId?.let { backendId ->
            when {
                isActive -> {
                    enqueueCancelMapping(backendId, reason)
                }
                isCurrentPending -> {
                    cancelBackendSession(backendId, reason)
                }
                else -> {
                    enqueueCancelMapping(backendId, reason)
                }
            }
        }
        
        // On the active path the notice and path log run only in the stop callback, on the main
        // dispatcher, and the stop's success flag is ignored.
        if (isActive) {
            triggerStop(localSessionId) { _ ->
                sessionSync?.enqueueCancelSession(localSessionId, reason.code)
                Verbose.d("[CANCEL_GATEWAY] Notified orchestrator of cancel for local=$localSessionId", Verbose.LogTag.SESSION)
                logCancelPath(isCurrentPending, localSessionId, isActive, isVerifying, backendSessionId)
            }
        } else { 
            sessionSync?.enqueueCancelSession(localSessionId, reason.code)
            Verbose.d("[CANCEL_GATEWAY] Notified orchestrator of cancel for local=$localSessionId", Verbose.LogTag.SESSION)
            logCancelPath(isCurrentPending, localSessionId, isActive, isVerifying, backendSessionId)
        }
    }
    
    /**
     * A failed result is re-queued only when it carries an UnauthorizedException, while any thrown
     * exception is always re-queued; other failed results are only logged.
     */
    private suspend fun cancelBackendSession(backendSessionId: String, reason: CancelReason) {
        Verbose.i(
            "[CANCEL_GATEWAY] Executing immediate cancel RPC for backend=$backendSessionId, reason=$reason",
            Verbose.LogTag.SESSION
        )
        
        try {
            val result = cancelRepository.cancelSession(backendSessionId, reason)
            
            if (result.isSuccess) {
                Verbose.i(
                    "[CANCEL_GATEWAY] Cancel RPC succeeded for backend=$backendSessionId",
                    Verbose.LogTag.SESSION
                )
            } else {
                val error = result.exceptionOrNull()
                Verbose.w(
                    "[CANCEL_GATEWAY] Cancel RPC failed for backend=$backendSessionId: ${error?.message}",
                    Verbose.LogTag.SESSION
                )
                
                // A Throwable that is not an Exception becomes a plain Exception, so it is never
                // retried.
                val exception = (error as? Exception) ?: Exception("Unknown error")
                val shouldRetry = exception is UnauthorizedException
                
                if (shouldRetry) {
                    Verbose.i(
                        "[CANCEL_GATEWAY] Enqueueing for retry via upload flow",
                        Verbose.LogTag.SESSION
                    )
                    enqueueCancelMapping(backendSessionId, reason)
                }
            }
        } catch (e: Exception) {
            Verbose.e(
                "[CANCEL_GATEWAY] Exception during cancel RPC: ${e.message}",
                Verbose.LogTag.SESSION
            )
            enqueueCancelMapping(backendSessionId, reason)
        }
    }
    
    /**
     * The mapping from backend id to reason code is stored through the cancel state manager's
     * preference helper.
     */
    private fun enqueueCancelMapping(backendSessionId: String, reason: CancelReason) {
        cancelStateManager.preferenceHelper.addCancelledSession(backendSessionId, reason.code)
        Verbose.d(
            "[CANCEL_GATEWAY] Enqueued cancel mapping for backend=$backendSessionId, reason=$reason",
            Verbose.LogTag.SESSION
        )
    }

    /**
     * Returns right after launching the stop on the main dispatcher. With no sessionStopper, the
     * listener is never called, so onComplete does not run. The catch covers only exceptions
     * thrown while setting up, not those inside the launched coroutine.
     */
    private fun triggerStop(sessionId: String, onComplete: (Boolean) -> Unit) {
        try {
            val stopListener = SessionStopListener { stoppedSessionId, success ->
                Verbose.i(
                    "[CANCEL_GATEWAY] Stop completed for session $stoppedSessionId, success=$success (no upload)",
                    Verbose.LogTag.SESSION
                )
                scope.launch(Dispatchers.Main) {
                    onComplete(success)
                }
            }
            scope.launch(Dispatchers.Main) {
                sessionStopper?.stopSession(callback = stopListener)
            }
            Verbose.i(
                "[CANCEL_GATEWAY] Triggered stop (without upload) for session $sessionId",
                Verbose.LogTag.SESSION
            )
        } catch (e: Exception) {
            Verbose.w(
                "[CANCEL_GATEWAY] Failed to trigger stop: ${e.message}",
                Verbose.LogTag.SESSION
            )
            onComplete(false)
        }
    }
    
    /**
     * Exceptions are logged and swallowed, so a failed update never reaches cancelSession's error
     * path.
     */
    private fun setSessionState(sessionId: String, newState: CancelGatewayState) {
        try {
            val sessionState = sessionStates.getOrPut(sessionId) {
                AtomicReference(CancelGatewayState.IDLE)
            }
            sessionState.set(newState)
            
            val sessionFlow = sessionStateFlows.getOrPut(sessionId) {
                MutableStateFlow(CancelGatewayState.IDLE)
            }
            sessionFlow.value = newState
            
            // Only the current session moves the global state, so the global mirror and the flows
            // of other sessions can disagree.
            if (isCurrentSession(sessionId)) {
                globalState.set(newState)
                globalStateFlow.value = newState
            }
            // Only terminal states stamp a time; CANCELLING leaves any earlier stamp unchanged.
            if (newState == CancelGatewayState.CANCELLED || newState == CancelGatewayState.FAILED) {
                stateTimestamps[sessionId] = System.currentTimeMillis()
            }
            
        } catch (e: Exception) {
            Verbose.e(
                "[CANCEL_GATEWAY] Error updating state for session $sessionId: ${e.message}",
                Verbose.LogTag.SESSION
            )
        }
    }
    
    companion object {
        /**
         * Resolve backend session ID, preferring the current session holder and falling back to the local directory.
         */
        private fun resolveBackendSessionId(sessionId: String): String? {
            // Any exception gives null, so the caller sends nothing to the backend and logs
            // backend=null.
            return try {
                val holderId = if (isCurrentSession(sessionId)) CurrentSessionHolder.current.get()?.backendSessionId else null
                if (!holderId.isNullOrEmpty()) {
                    holderId
                } else {
                    // The fallback reads the session folder named by the local id under the root
                    // path, and an empty stored id counts as none.
                    val sessionRootDir = File(FilePath.getRootUrl(true), sessionId)
                    Util.getBackendSessionIdByDir(sessionRootDir)?.takeIf { it.isNotEmpty() }
                }
            } catch (e: Exception) {
                null
            }
        }
        
        /**
         * Log the cancel path taken for debugging purposes.
         */
        internal fun logCancelPath(
            isCurrentPending: Boolean, 
            localSessionId: String, 
            isActive: Boolean, 
            isVerifying: Boolean, 
            backendSessionId: String?
        ) {
            // Priority runs active, then verifying, then pending; e.g. a session that is both
            // active and verifying is logged as ActiveSession.
            val path = when {
                isActive -> "ActiveSession"
                isVerifying -> "VerifyingSession"
                isCurrentPending -> "CurrentSessionPending"
                else -> "OfflineSession"
            }
            Verbose.i(
                "[CANCEL_GATEWAY] Cancel path: $path (local=$localSessionId, backend=$backendSessionId)",
                Verbose.LogTag.SESSION
            )
        }

        /**
         * Check if this is the current session (using currentSessionId as authority).
         * 
         * @param sessionId The session ID to check
         * @return true if the session ID matches the current session
         */
        internal fun isCurrentSession(sessionId: String): Boolean {
            // When no session is current, this returns false for every input.
            return DataModelConfig.currentSessionId?.let { it == sessionId }?:false
        }
    }
}

/**
 * Extension to convert CancelCause to CancelReason
 */
private fun CancelCause.toCancelReason(): CancelReason {
    // Each cause subtype maps to one reason, e.g. BackgroundCause gives ALREADY_IN_BACKGROUND and
    // any TechnicalError gives TECH_FAULT.
    return when (this) {
        is CancelCause.ApiCallCause -> CancelReason.API_CALL
        is CancelCause.DataFilterCause -> CancelReason.DATA_FILTER
        is CancelCause.BackgroundCause -> CancelReason.ALREADY_IN_BACKGROUND
        is TechnicalError -> CancelReason.TECH_FAULT
    }
}
