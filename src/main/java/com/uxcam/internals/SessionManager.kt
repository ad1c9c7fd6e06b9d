/*
 * Starts recording sessions in three steps. First, a check runs under the shared session mutex and
 * decides whether a start may go ahead. Second, a backend verification runs on the IO dispatcher
 * without the lock. Third, the result is handled under the mutex again. prepareSession reads the
 * lifecycle state, runs the preconditions, resolves the app key, mints a local session id and asks
 * the lifecycle manager whether to proceed or queue. verifyPreparedSession then verifies and
 * routes into verifySession or one of the failure handlers. sessionRepository.recording is raised
 * before verification and lowered once the result or exception has been handled, and listeners
 * learn the outcome on ioScope.
 */
package com.uxcam.internals

import android.content.Context
import android.text.TextUtils
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.datamodel.UXConfig
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.FilePath
import java.io.File
import java.util.Collections
import java.util.LinkedHashSet
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Steps that read or change session state run inside sessionMutex, while waits on the network or
 * on lifecycle transitions run with no lock held. A kotlinx Mutex is not reentrant, so none of the
 * withLock methods here may be called from inside another one, or the call suspends forever.
 */
internal class SessionManager(
    private val context: Context,
    private val verificationService: SessionVerifier,
    private val settingsApplier: SettingsApplier,
    val sessionRepository: SessionTracker,
    private val uxConfigRepository: UXConfigHolder,
    private val contextBuilder: SessionContextBuilder,
    private val offlineSessionManager: OfflineSessionManager?,
    private val sessionListener: SessionListener?,
    val stateHolder: SessionStateResolver,
    private val cancelStateManager: CancelStateManager?,
    val lifecycleManager: LifecycleManager,
    val ioScope: CoroutineScope
) : SessionOperations {

    /**
     * Upper bound, 30 seconds in milliseconds, that isSessionVerifying waits for the lifecycle to
     * settle before giving up on a queued session.
     */
    private val timeoutMillis = 30000L
    /**
     * This is the same Mutex object the state holder exposes, so anything locking
     * stateHolder.mutex is serialized with prepareSession, registerSession and the two result
     * handlers.
     */
    private val sessionMutex: Mutex = stateHolder.mutex
    /**
     * Holds the local ids whose settings registerSession has already applied, in insertion order.
     * It is only ever added to in this class.
     */
    private val pendingSessionIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    override suspend fun startSession(trigger: SessionTrigger): StartOutcome {
        // Only a RunVerification goes on to the network, and it does so after prepareSession has
        // released the lock. Every other preparation already carries its final outcome.
        return when (val preparation = prepareSession(trigger)) {
            is RunVerification -> verifyPreparedSession(preparation)
            else -> (preparation as ImmediateOutcome).result as StartOutcome
        }
    }

    /**
     * Starts a session and reports the outcome as the event SdkStarter dispatches. isIdle marks a
     * start the app did not ask for (a foreground resume).
     */
    override suspend fun start(trigger: SessionTrigger, isIdle: Boolean): SessionEvent {
        Verbose.debugD("[SESSION_START] Trigger=$trigger Idle=$isIdle")
        // The when has no else branch, so it compiles only while these four cases cover every
        // StartOutcome. A new outcome type needs a matching event branch here.
        return when (val outcome = startSession(trigger)) {
            is StartSucceeded -> SuccessEvent(outcome.sessionContext, outcome.trigger)
            is StartFailure -> FailureEvent(outcome.reason, outcome.message)
            is StartSkipped -> SkippedEvent(outcome.reason, outcome.sessionContext)
            is StartAlreadyInProgress -> InProgressEvent
        }
    }

    /**
     * Runs all start checks under the session mutex and either finishes with a result
     * or hands back what is needed to run the verification.
     */
    suspend fun prepareSession(trigger: SessionTrigger): JobState {
        return sessionMutex.withLock {
            // currentState from the state holder is used only for logging and the desync check.
            // The branching further down goes by lifecycleManager.state instead.
            val currentState = stateHolder.getSessionState()
            val triggerName = when (trigger) {
                is ManualTrigger -> "Manual"
                is NewSession -> "NewSession"
                is ForegroundResume -> "ForegroundResume"
                is InternalTrigger -> "Internal(validateAndStartVerification)"
            }
            Verbose.debugI("[SESSION_START_REQUEST] Trigger=$triggerName State=$currentState", Verbose.LogTag.SESSION)

            // If we're ACTIVE but service isn't running, something went wrong - reset to IDLE
            var state = lifecycleManager.state.value
            if (currentState == SessionState.ACTIVE &&
                state !is Stopping &&
                !FlagHolder.enabled) {
                Verbose.debugW("[SESSION_STATE_DESYNC] Trigger=$triggerName State=ACTIVE ServiceRunning=false Action=ResetToIdle Reason=StateDesynchronization", Verbose.LogTag.SESSION)
                lifecycleManager.forceReset()
                // The state is re-read after forceReset so the checks below see the reset value
                // rather than the stale Running or Verifying one.
                state = lifecycleManager.state.value
            }

            when {
                // Only Running, Verifying and Initializing end the start here. Running reports a
                // skip, while the two transitional states report in progress so callers do not
                // treat a start that is already under way as a failure.
                state is Running -> {
                    Verbose.debugW("[SESSION_ALREADY_ACTIVE] Trigger=$triggerName State=RUNNING Result=SKIPPED Reason=SESSION_ALREADY_ACTIVE", Verbose.LogTag.SESSION)
                    return ImmediateOutcome(
                        StartSkipped(SkipReason.SESSION_ALREADY_ACTIVE, "Session is already active", trigger)
                    )
                }
                state is Verifying -> {
                    Verbose.debugW("[SESSION_IN_PROGRESS] Trigger=$triggerName State=VERIFYING Result=ALREADY_IN_PROGRESS", Verbose.LogTag.SESSION)
                    return ImmediateOutcome(StartAlreadyInProgress(trigger))
                }
                state is Initializing -> {
                    Verbose.debugW("[SESSION_INITIALIZING] Trigger=$triggerName State=INITIALIZING Result=ALREADY_IN_PROGRESS", Verbose.LogTag.SESSION)
                    return ImmediateOutcome(StartAlreadyInProgress(trigger))
                }
                else -> { /* IDLE, PENDING_START, or Stopping - continue */ }
            }

            // Pre-checks
            val preCheckFailure = checkPreconditions(trigger)
            // checkPreconditions returns null when every check passes, otherwise its outcome is
            // passed back unchanged. Only one of the two logged reasons is non-null, depending on
            // whether it skipped or failed.
            if (preCheckFailure != null) {
                val skipReason = (preCheckFailure as? StartSkipped)?.reason
                val failureReason = (preCheckFailure as? StartFailure)?.reason
                Verbose.debugW("[SESSION_PRECONDITION_FAILED] Trigger=$triggerName SkipReason=$skipReason FailureReason=$failureReason", Verbose.LogTag.SESSION)
                return ImmediateOutcome(preCheckFailure)
            }

            // Get API key
            val appKey = getAppKey(trigger) ?: run {
                // A null key ends the start before the lifecycle manager is called, so no local id
                // is created, queued or marked as recording.
                Verbose.e("App key is missing or invalid", Verbose.LogTag.SESSION)
                return ImmediateOutcome(
                    StartFailure(
                        FailureReason.INVALID_CONFIGURATION,
                        "No app key provided",
                        null,
                        trigger
                    )
                )
            }

            // Local session ID format: {uuid}-{timestamp hash}
            val localSessionId = "${UUID.randomUUID()}-${System.currentTimeMillis().hashCode()}"

            // Signal start intent to lifecycle manager AFTER pre-checks pass
            val lifecycleDecision = lifecycleManager.startSession(localSessionId)
            // The id's suffix is Long.hashCode of the current millis, which folds the 64-bit value
            // into an Int and can be negative. In that case the id contains a double dash, as in
            // uuid--1234.
            Verbose.debugD("[LIFECYCLE] startSession($localSessionId) result: $lifecycleDecision")

            // A queued id defers verification: no request is built and recording is not raised
            // until verifyPreparedSession sees the id become Verifying. The other non-proceeding
            // decisions end the start with in-progress or skipped; only the remaining case,
            // ProceedingStatus, continues straight on.
            val shouldDeferVerification = when (lifecycleDecision) {
                is QueuedStatus -> {
                    Verbose.debugI("[LIFECYCLE] Session $localSessionId queued, deferring verification")
                    true
                }
                is AlreadyStartingStatus -> {
                    Verbose.debugW("[LIFECYCLE] Session already starting, skipping")
                    return ImmediateOutcome(StartAlreadyInProgress(trigger))
                }
                is AlreadyRunning -> {
                    Verbose.debugW("[LIFECYCLE] Session already running, skipping")
                    return ImmediateOutcome(
                        StartSkipped(SkipReason.SESSION_ALREADY_ACTIVE, "Session is already running", trigger)
                    )
                }
                is AlreadyQueued -> {
                    Verbose.debugW("[LIFECYCLE] Session already queued, skipping")
                    return ImmediateOutcome(StartAlreadyInProgress(trigger))
                }
                is RejectedRestart -> {
                    Verbose.debugW("[LIFECYCLE] Session start rejected: Cannot restart session being stopped")
                    return ImmediateOutcome(
                        StartSkipped(SkipReason.SESSION_START_REJECTED, "Cannot restart session being stopped", trigger)
                    )
                }
                // ProceedingStatus
                else -> false
            }

            // For a proceeding start the recording flag is raised while the lock is still held.
            // For a queued start it is raised only after verifyPreparedSession confirms the id is
            // still pending.
            if (!shouldDeferVerification) {
                sessionRepository.recording = true
            }

            // The request is built under the lock only for a proceeding start. A queued one gets a
            // null here, and verifyPreparedSession builds it after the wait.
            val sessionRequest = if (shouldDeferVerification) null else contextBuilder.createSessionRequest(trigger)
            RunVerification(trigger, triggerName, appKey, sessionRequest, localSessionId, shouldDeferVerification)
        }
    }

    /**
     * Verifies a prepared session with the backend and handles the outcome.
     */
    suspend fun verifyPreparedSession(preparation: RunVerification): StartOutcome {
        val trigger = preparation.trigger
        val appKey = preparation.appKey
        val localSessionId = preparation.localSessionId

        // This wait happens with no mutex held, so other starts and stops can run while this one
        // waits up to timeoutMillis for the lifecycle to settle.
        if (preparation.queued) {
            // Check if session is still pending (not stopped)
            val isStillPending = isSessionVerifying(localSessionId)
            // Returning here leaves the recording flag untouched, because a queued start never
            // raised it.
            if (!isStillPending) {
                Verbose.debugW("[LIFECYCLE] Queued session $localSessionId no longer pending; skipping verification")
                // Return AlreadyInProgress since session was queued/checking, not failed
                return StartAlreadyInProgress(trigger)
            }
            sessionRepository.recording = true
        }

        val sessionRequest = preparation.verificationContext ?: contextBuilder.createSessionRequest(trigger)
        // The global current id is set to this local id before the network call, so anything
        // reading it during verification already sees the new session.
        DataModelConfig.currentSessionId = localSessionId

        val verifiedSettingsResult = try {
            // The verify call runs on the IO dispatcher with no lock held. Its result is then
            // handled under the mutex by handleVerificationResult.
            withContext(Dispatchers.IO) {
                // Delegate to VerificationService - stateless verification
                verificationService.verify(sessionRequest, appKey)
            }
        } catch (e: Exception) {
            // CancellationException is a subclass of Exception, so cancelling the caller during
            // verification also lands here: the session fails as for any error, and the
            // cancellation then goes on to the caller.
            Verbose.e("Session verification failed: ${e.message}", Verbose.LogTag.SESSION)
            val failure = handleVerificationException(trigger, localSessionId, e)
            if (e is CancellationException) throw e
            return failure
        }

        return handleVerificationResult(trigger, appKey, verifiedSettingsResult, localSessionId)
    }

    /**
     * Waits until the lifecycle leaves its transitional states and reports whether the given
     * session is still verifying. If the wait times out, the pending session is cleared.
     */
    override suspend fun isSessionVerifying(localSessionId: String): Boolean {
        // Suspends until the first state that is neither Initializing nor Stopping. If the current
        // value already qualifies, first returns it at once without waiting.
        val currentState = withTimeoutOrNull(timeoutMillis) {
            lifecycleManager.state.first {
                it !is Initializing && it !is Stopping
            }
        } ?: run {
            lifecycleManager.clearPendingSession(localSessionId)
            return false
        }

        // Returns true only for Verifying with this exact id. For example, a queued id A finds
        // Verifying(B) and returns false, and an Idle or Running state also gives false.
        return currentState is Verifying && currentState.localSessionId == localSessionId
    }

    override suspend fun registerSession(sessionContext: SessionContext) {
        // The lock makes the contains check, applySettings and the add one step, so a duplicate
        // local id applies its settings only once. Callers must not already hold sessionMutex.
        sessionMutex.withLock {
            val localSessionId = sessionContext.localSessionId
            if (!pendingSessionIds.contains(localSessionId)) {
                settingsApplier.applySettings(sessionContext)
                pendingSessionIds.add(localSessionId)
            }
        }
    }

    override fun createSessionContext(
        verifiedSettingsSuccess: VerifiedSettingsSuccess,
        localSessionId: String
    ): SessionContext {
        // A context is offline when the backend returned no session id, or when the metadata marks
        // the verification as offline even though an id came back.
        val isOffline = verifiedSettingsSuccess.verifiedSettings.sessionId == null ||
                        verifiedSettingsSuccess.metadata.isOfflineVerification
        // The folder is rootUrl/localSessionId. An existing folder is reused as is, and the result
        // of mkdirs is not checked.
        val expectedDir = File(File(FilePath.getRootUrl(true)), localSessionId).apply {
            if (!exists()) {
                mkdirs()
            }
        }

        val backendVideoSettings = verifiedSettingsSuccess.verifiedSettings

        // Create video config with backend settings
        val videoSessionConfig = try {
            val qualityLevel = backendVideoSettings.videoQuality ?: 3  // Default to 3
            // Any exception while selecting an encoder or building the config leaves videoConfig
            // null; the session context is still created.
            val videoConfigFactory = VideoConfigFactory(context, EncoderSelector())
            val config = videoConfigFactory.createVideoConfig(qualityLevel)

            Verbose.debugD("[VIDEO_CONFIG_CREATE] Created VideoSessionConfig: $config")
            config
        } catch (e: Exception) {
            Verbose.debugE("[VIDEO_CONFIG_CREATE] Failed to create VideoSessionConfig, video recording may use fallback settings: ${e.message}")
            null
        }

        // Create session context based on online/offline status
        if (isOffline) {
            // Offline session
            Verbose.debugD("[SESSION_CONTEXT_CREATE] Creating OFFLINE session context: local=$localSessionId, videoConfig=${videoSessionConfig}")

            // Offline contexts always carry OfflineReason.NETWORK_ERROR, whichever of the two
            // conditions made them offline.
            return SessionContext(
                localSessionId = localSessionId,
                backendSessionId = null,
                verifiedSettings = backendVideoSettings,
                sessionFolder = expectedDir,
                createdTime = System.currentTimeMillis(),
                videoConfig = videoSessionConfig,
                offlineReason = OfflineReason.NETWORK_ERROR
            )
        } else {
            // Online session
            val backendSessionId = backendVideoSettings.sessionId!!
            // isOffline being false means sessionId was non-null, so the non-null assertion above
            // holds on this branch.
            Verbose.debugD("[SESSION_CONTEXT_CREATE] Creating ONLINE session context: local=$localSessionId backend=$backendSessionId, videoConfig=${videoSessionConfig}")

            return SessionContext(
                localSessionId = localSessionId,
                backendSessionId = backendSessionId,
                verifiedSettings = backendVideoSettings,
                sessionFolder = expectedDir,
                createdTime = System.currentTimeMillis(),
                videoConfig = videoSessionConfig,
                offlineReason = null
            )
        }
    }


    suspend fun handleVerificationResult(
        trigger: SessionTrigger,
        appKey: String,
        verification: SyncResult,
        localSessionId: String
    ): StartOutcome = sessionMutex.withLock {
        // The mutex is taken again for result handling. The finally lowers the recording flag
        // after success, failure or a thrown exception alike.
        try {
            when (verification) {
                is VerifiedSettingsSuccess -> verifySession(verification, trigger, appKey, localSessionId)
                else -> handleVerificationFailure(verification as VerificationFailure, trigger, appKey, localSessionId)
            }
        } finally {
            sessionRepository.recording = false
        }
    }

    suspend fun handleVerificationException(
        trigger: SessionTrigger,
        localSessionId: String,
        exception: Exception
    ): StartOutcome = sessionMutex.withLock {
        // Runs under the mutex. It lowers the recording flag and reports the failure to the
        // lifecycle before returning an UNKNOWN failure that carries the original exception.
        sessionRepository.recording = false
        lifecycleManager.onVerificationFailed(localSessionId, ErrorCode.VERIFICATION_FAILED, exception.message)
        StartFailure(
            FailureReason.UNKNOWN,
            "Unexpected error: ${exception.message}",
            exception,
            trigger
        )
    }

    suspend fun handleVerificationFailure(
        verification: VerificationFailure,
        trigger: SessionTrigger,
        appKey: String,
        localSessionId: String
    ): StartOutcome {
        // Map the verification failure to a session failure reason
        val failureReason = when (verification.reason) {
            // Only NETWORK_ERROR and PRECONDITION_FAILED keep their own reason; every other code
            // becomes VERIFICATION_FAILED. The lifecycle manager is always told
            // ErrorCode.VERIFICATION_FAILED, whatever the mapping gives.
            ErrorCode.NETWORK_ERROR -> FailureReason.NETWORK_ERROR
            ErrorCode.PRECONDITION_FAILED -> FailureReason.PRECONDITION_FAILED
            else -> FailureReason.VERIFICATION_FAILED
        }

        Verbose.e("Session verification failed: ${verification.message}", Verbose.LogTag.SESSION)
        val exceptionClass = verification.exception?.javaClass?.simpleName
        Verbose.debugW("[SESSION_VERIFY_FAILED] FailureReason=$failureReason Exception=$exceptionClass")

        // Inform lifecycle coordinator of failure
        lifecycleManager.onVerificationFailed(localSessionId, ErrorCode.VERIFICATION_FAILED, verification.message)

        // Notify the listener asynchronously
        runCatching {
            // The launch is not awaited, so the failure is returned before the listener runs.
            // runCatching covers only the act of launching; an exception inside the coroutine is
            // handled by ioScope.
            sessionListener?.let { listener ->
                val reasonName = verification.reason.name
                ioScope.launch { listener.onSessionStartFailed(appKey, reasonName, verification) }
            }
        }

        return StartFailure(
            reason = failureReason,
            message = verification.message,
            exception = verification.exception,
            trigger = trigger
        )
    }

    suspend fun verifySession(
        verification: VerifiedSettingsSuccess,
        trigger: SessionTrigger,
        appKey: String,
        localSessionId: String
    ): StartOutcome {
        // Build complete session context
        var verificationSuccess = verification
        // The context, and with it the session folder, is built before the foreground check, so
        // the folder exists even when the start is then skipped for being in the background.
        var sessionContext = createSessionContext(verificationSuccess, localSessionId)

        val triggerName = when (trigger) {
            is ManualTrigger -> "Manual"
            is NewSession -> "NewSession"
            is ForegroundResume -> "ForegroundResume"
            is InternalTrigger -> "Internal(validateAndStartVerification)"
        }
        val foregroundActivities = ForegroundStateTracker.activeCount.get()
        val foregroundReady = ForegroundStateTracker.backgroundDetectionReady
        val inForeground = foregroundActivities > 0

        Verbose.debugD("Foreground check: $inForeground (activity count: $foregroundActivities)")
        Verbose.i("[VERIFY_FOREGROUND_CHECK] HasSignal=$foregroundReady IsInForeground=$inForeground" +
            "Trigger=$triggerName AppKey=${appKey.take(8)}",
            Verbose.LogTag.VERIFY)

        // The session counts as foreground when background detection has not signalled yet or at
        // least one activity is active. For example, ready true with count 0 takes the background
        // branch, while ready false with count 0 takes the success branch.
        if (!foregroundReady || inForeground) {

            val sessionId = verificationSuccess.verifiedSettings.sessionId ?: "N/A (cache fallback)"
            val isCacheFallback = verificationSuccess.metadata.isOfflineVerification
            Verbose.debugI("[SESSION_VERIFY_SUCCESS] Trigger=$triggerName " +
                "AppKey=${appKey.take(8)} " +
                "SessionId=$sessionId " +
                "RecordingEnabled=${verificationSuccess.verifiedSettings.recordingEnabled} " +
                "UploadEnabled=${verificationSuccess.verifiedSettings.uploadEnabled} " +
                "IsOfflineSession=${verificationSuccess.metadata.isOfflineSession} " +
                "CacheFallback=$isCacheFallback",
                Verbose.LogTag.SESSION)
            Verbose.i("Session verified successfully", Verbose.LogTag.SESSION)

            // Persist the app key in the list of known keys
            try {
                // The key is appended only if absent, and the whole list is saved comma-joined in
                // load order. Any failure here sends a telemetry event and the start still
                // succeeds.
                val knownKeys = KnownAppKeys.load()
                if (!knownKeys.contains(appKey)) {
                    knownKeys.add(appKey)
                }
                AppKeyStorage.saveAppKey(TextUtils.join(",", knownKeys))
            } catch (e: Exception) {
                val event = TelemetryEventBuilder().event("AppKeyStorage::saveAppKey()")
                event.put("reason", e.message)
                event.send(2)
            }


            // Handle offline session tracking
            if (sessionContext.isOffline) {
                // Check if max pending sessions reached
                val maxAllowed = verificationSuccess.metadata.verifyLimits?.maxOfflineVideos
                    ?: verificationSuccess.metadata.verifyLimits?.maxPendingSessions
                    ?: 5 // Default fallback

                // maxAllowed comes from maxOfflineVideos, else maxPendingSessions, else 5. With no
                // limits and a stored count of 5, the check 5 < 5 fails and video is disabled;
                // with a count of 4 the session proceeds and the counter is incremented.
                Verbose.debugD("[SESSION_OFFLINE_CHECK] Checking offline limits: maxAllowed=$maxAllowed")
                offlineSessionManager?.let { manager ->
                    val canProceed = synchronized(manager) {
                        // The stored count is read while holding the manager's monitor, and a
                        // missing key reads through the counter store's getInt.
                        val ok = manager.counterStore.getInt("current_offline_session_count") < maxAllowed
                        Verbose.debugD("")
                        ok
                    }
                    if (!canProceed) {
                        Verbose.debugW("[SESSION_OFFLINE_LIMIT] Trigger=$triggerName MaxOffline=$maxAllowed Result=SKIPPED Reason=MAX_OFFLINE_SESSIONS_REACHED", Verbose.LogTag.SESSION)
                        Verbose.debugW("[SESSION_OFFLINE_LIMIT] Max offline sessions reached: $maxAllowed")

                        // Update backend settings with videoEnabled=false instead of skipping
                        // This allows the session to continue recording with video disabled
                        val updatedSettings = verificationSuccess.verifiedSettings.copy(videoEnabled = false)
                        // The data-class copies keep every other setting and turn only video off.
                        // The rebuilt context then carries that setting, and the counter is not
                        // incremented on this path.
                        verificationSuccess = verificationSuccess.copy(verifiedSettings = updatedSettings)

                        // Recreate session context with videoEnabled = false
                        sessionContext = createSessionContext(verificationSuccess, localSessionId)

                        Verbose.debugW("[SESSION_OFFLINE_LIMIT] Continue session recording with video recording disabled")
                        // Fall through to allow session to start with video disabled
                    } else {
                        // Track new offline session
                        offlineSessionManager.increment()
                        Verbose.debugD("[SESSION_OFFLINE_INCREMENT] Incremented offline session counter")
                    }
                } ?: Verbose.debugW("[SESSION_OFFLINE_MANAGER_NULL] OfflineSessionManager not available, skipping limit check")
            }

            // Notify the listener asynchronously
            runCatching {
                sessionListener?.let { listener ->
                    val finalSettings = verificationSuccess.verifiedSettings
                    // The listener receives the final settings, which have video disabled when the
                    // offline limit was reached.
                    ioScope.launch { listener.onSessionStarted(appKey, finalSettings, verificationSuccess) }
                }
            }

            // Apply the configuration for manual triggers
            if (trigger is ManualTrigger) {
                // Only manual triggers push their own configuration into the shared config holder
                // and reconfigure logging.
                Verbose.debugI("[SESSION_CONFIG_APPLY] Trigger=Manual ConfigApplied=true", Verbose.LogTag.SESSION)
                val config = trigger.configuration
                // A default config is created first so the manual configuration has an object to
                // be applied onto.
                if (uxConfigRepository.config == null) {
                    uxConfigRepository.config = UXConfig.Builder("").build()
                }
                uxConfigRepository.config!!.apply(config)
                // Verbose logging is reconfigured from the manual configuration's two flags after
                // that configuration has been applied.
                Verbose.configure(config.isVerboseLogEnabled, config.isVerboseDebugModeEnabled)
            }

            // Return SessionStarted with the context directly
            Verbose.debugI("[SESSION_READY] Trigger=$triggerName SessionId=$sessionId State=VERIFIED Result=SUCCESS CacheFallback=$isCacheFallback IsOffline=${sessionContext.isOffline}", Verbose.LogTag.SESSION)
            // The returned context is the rebuilt one when the offline limit disabled video.
            return StartSucceeded(sessionContext, trigger = trigger)
        } else {
            // Background branch: verification succeeded, but the start is abandoned without
            // notifying the listener or applying configuration.
            val sessionId = verificationSuccess.verifiedSettings.sessionId
            Verbose.w("[VERIFY_SKIPPED_BACKGROUND] App is in background, skipping session start. Trigger=$triggerName AppKey=${appKey.take(8)} SessionId=$sessionId", Verbose.LogTag.VERIFY)

            // Enqueue backend cancel for orphaned session
            sessionId?.let { sid ->
                cancelStateManager?.let {
                    // A backend cancel is queued only when verification returned a session id; an
                    // offline result without an id queues nothing.
                    cancelStateManager.preferenceHelper.addCancelledSession(sid, 4)
                    Verbose.i("[VERIFY_CANCEL_ORPHANED] Enqueued backend cancel for orphaned session. SessionId=$sid Reason=ALREADY_IN_BACKGROUND", Verbose.LogTag.VERIFY)
                } ?: run {
                    // CancelStateManager not available - log warning but continue
                    Verbose.w("[VERIFY_CANCEL_ORPHANED] Cannot cancel orphaned session - CancelStateManager not available. SessionId=$sid", Verbose.LogTag.VERIFY)
                }
            }

            // Force stop to ensure recorder lifecycle state doesn't stay in Running.
            lifecycleManager.stopSession()
            // stopSession and onStopCompleted are called back to back within this call, so the
            // lifecycle passes through stop and its completion without waiting on any recorder.
            lifecycleManager.onStopCompleted()

            // App is in background, return Skipped with reason
            return StartSkipped(
                reason = SkipReason.APP_IN_BACKGROUND,
                message = "Verification succeeded but app is in background",
                trigger = trigger,
                sessionContext = sessionContext
            )
        }
    }

    /**
     * Checks run in a fixed order and the first one that fails decides the outcome; null means all
     * passed. For example, a ForegroundResume while manually stopped and opted out returns
     * MANUALLY_STOPPED, never the opt-out failure.
     */
    fun checkPreconditions(trigger: SessionTrigger): StartOutcome? {
        // If the SDK was manually stopped, strictly block auto-triggers but allow explicit recovery
        val isStoppedManually = sessionRepository.backgrounded
        val triggerName = when (trigger) {
            is ManualTrigger -> "Manual"
            is ForegroundResume -> "ForegroundResume"
            is NewSession -> "NewSession"
            is InternalTrigger -> "Internal(validateAndStartVerification)"
        }
        Verbose.debugI("[PRECONDITION_CHECK_STOPPED] Trigger=$triggerName IsStoppedManually=$isStoppedManually", Verbose.LogTag.SESSION)

        if (isStoppedManually) {
            // Allow explicit interest (NewSession) to override the "manually stopped" flag
            if (trigger is NewSession) {
                Verbose.debugW("[PRECONDITION_BYPASS_STOPPED] Trigger=$triggerName Reason=EXPLICIT_NEW_SESSION Result=CONTINUE", Verbose.LogTag.SESSION)
                // Continue execution...
            } else {
                Verbose.debugW("[PRECONDITION_FAILED_STOPPED] Trigger=$triggerName Reason=MANUALLY_STOPPED Result=SKIPPED", Verbose.LogTag.SESSION)
                return StartSkipped(SkipReason.MANUALLY_STOPPED, "SDK has been manually stopped", trigger)
            }
        }

        // Check opt-out status - critical privacy control
        val prefs = context.getSharedPreferences(
            "UXCamPreferences",
            Context.MODE_PRIVATE
        )

        // The flag is read from private shared preferences and defaults to false when absent.
        // Opting out yields a StartFailure with USER_OPTED_OUT rather than a skip.
        val hasOptedOut = prefs != null && prefs.getBoolean("opt_out", false)
        Verbose.debugI("[PRECONDITION_CHECK_OPTOUT] Trigger=$triggerName HasOptedOut=$hasOptedOut", Verbose.LogTag.SESSION)

        if (hasOptedOut) {
            Verbose.e("User has opted out of tracking", Verbose.LogTag.SESSION)
            return StartFailure(
                reason = FailureReason.USER_OPTED_OUT,
                message = "User has opted out",
                exception = null,  // Intentional, not an error
                trigger = trigger
            )
        }

        // Check multi-session constraints for foreground resume
        if (trigger is ForegroundResume) {
            // The multi-session check applies only to ForegroundResume, and any status other than
            // ENABLED skips the start.
            val config = uxConfigRepository.config
            val multiSessionStatus = config.multiSessionRecordStatus
            Verbose.debugI("[PRECONDITION_CHECK_MULTISESSION] Trigger=$triggerName MultiSessionStatus=$multiSessionStatus", Verbose.LogTag.SESSION)

            if (multiSessionStatus != UXConfig.MultiSessionRecordStatus.ENABLED) {
                Verbose.debugW("[PRECONDITION_FAILED_MULTISESSION] Trigger=$triggerName MultiSessionStatus=$multiSessionStatus Reason=MULTI_SESSION_DISABLED Result=SKIPPED", Verbose.LogTag.SESSION)
                return StartSkipped(
                    reason = SkipReason.MULTI_SESSION_DISABLED,
                    message = "Multi-session recording is disabled",
                    trigger = trigger
                )
            }
        }

        // Check if app key is killed (state 4)
        val uxCamState = sessionRepository.sdkState
        val appKeyKilled = uxCamState == 4
        Verbose.debugI("[PRECONDITION_CHECK_APPKEY] Trigger=$triggerName SdkState=$uxCamState IsAppKeyKilled=$appKeyKilled", Verbose.LogTag.SESSION)

        if (appKeyKilled) {
            Verbose.debugW("[PRECONDITION_FAILED_APPKEY] Trigger=$triggerName Reason=APP_KEY_KILLED Result=SKIPPED", Verbose.LogTag.SESSION)
            return StartSkipped(
                reason = SkipReason.APP_KEY_KILLED,
                message = "App key is killed",
                trigger = trigger
            )
        }

        // Reached only when no earlier check returned, which is the sole path to a null result.
        Verbose.debugI("[PRECONDITION_PASSED] Trigger=$triggerName AllChecksPass=true", Verbose.LogTag.SESSION)
        return null
    }

    fun getAppKey(trigger: SessionTrigger): String? {
        // A manual trigger reads the key from its own configuration, while every other trigger
        // reads it from the stored config. A null result makes prepareSession fail with
        // INVALID_CONFIGURATION.
        return when (trigger) {
            is ManualTrigger -> trigger.configuration.appKey
            else -> uxConfigRepository.config.appKey
        }
    }
}
