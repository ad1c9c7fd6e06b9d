/*
 * Runs the two startup phases of a recording session, the context phase and the activity phase,
 * each keyed by the session's localSessionId. Each phase first asks
 * lifecycleManager.shouldProceed, then checks a per-session completion flag in sessionRepository
 * so it runs only once, does its work, checks shouldProceed again, and only then records
 * completion and notifies lifecycleManager. The two phases share process-wide state:
 * CurrentSessionHolder.current, TelemetryLogger.debugLog and FlagHolder.enabled. Any exception is
 * logged and rethrown, so completion is recorded only when a phase succeeds.
 */
package com.uxcam.internals

import android.app.Activity
import android.app.Application
import com.uxcam.ServiceHandler
import com.uxcam.SessionPurger
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.di.ScreenshotModule

/**
 * Handles session initialization phases.
 *
 * This class is responsible for executing the initialization phases of a recording session.
 */
internal class SessionInitializer(
    private val sessionRepository: SessionTracker,
    context: Application,
    private val activityStartTasks: ActivityCallbackSource,
    private val serviceHandler: ServiceHandler,
    private val lifecycleManager: LifecycleManager,
) {
    suspend fun runActivityPhase(sessionContext: SessionContext, activity: Activity) {
        val localSessionId = sessionContext.localSessionId

        // Cancellation is checked before the idempotency flag, so a cancelled session returns here
        // even if its activity phase already ran.
        if (!lifecycleManager.shouldProceed(localSessionId)) {
            Verbose.debugD(
                "[SESSION_INIT_ACTIVITY] Session $localSessionId was cancelled, skipping activity phase"
            )
            return
        }

        // Check if already started (idempotency)
        if (sessionRepository.sessionStarted(localSessionId)) {
            Verbose.debugD("Activity phase already completed for session: $localSessionId")
            return
        }

        try {
            Verbose.debugD("[ACTIVITY_PHASE] activity=${activity.javaClass.simpleName} thread=${Thread.currentThread().name}")
            activityStartTasks.onActivityAvailable(activity)
            serviceHandler.onActivityReady(activity)

            // Checked again after the activity callbacks run, so a cancellation raised during
            // onActivityAvailable or onActivityReady stops the service from starting and leaves
            // the session unmarked.
            if (!lifecycleManager.shouldProceed(localSessionId)) {
                Verbose.debugD(
                    "[SESSION_INIT_ACTIVITY] Session $localSessionId was cancelled before service start, aborting"
                )
                return
            }

            // Ensure service flag is enabled
            if (!FlagHolder.enabled) {
                // The flag is set before startService is called, so if startService throws, the
                // flag stays true and later activity phases skip starting the service.
                FlagHolder.enabled = true
                // Start the service
                Verbose.debugD("[SESSION_INIT_ACTIVITY] Starting service with context: $localSessionId")
                serviceHandler.startService(sessionContext)
            }

            // Mark as started
            sessionRepository.onSessionStarted(localSessionId)
            sessionRepository.started.set(false)
            // The lifecycle manager is told only after sessionRepository records the start, so a
            // repeat call for this session is stopped by the idempotency check above.
            lifecycleManager.onActivityPhaseCompleted(sessionContext)
            Verbose.debugD("Activity phase completed for session: $localSessionId")
        } catch (e: Exception) {
            Verbose.debugE("Failed to complete activity phase: ${e.message}")
            // Because the exception is rethrown before onSessionStarted runs, the session is not
            // marked started and a later call runs this phase again.
            throw e
        }
    }

    /**
     * A session verified while the app was in the background was stopped at once. Its stop is
     * marked as a pending background stop, so LifecycleSessionController.onForeground starts a
     * session (ForegroundResume) when the app returns.
     */
    fun resumeWhenForegrounded(sessionContext: SessionContext) {
        Verbose.debugD("[SESSION_INIT] Session ${sessionContext.localSessionId} verified in background, restarting on foreground")
        // The only effect here is setting sessionRepository.initialized to true; nothing is
        // started from this method.
        sessionRepository.initialized.set(true)
    }

    suspend fun runContextPhase(sessionContext: SessionContext) {
        val localSessionId = sessionContext.localSessionId
        // The fallback text appears only in logs and telemetry. For example, an offline session
        // with a null backend ID reports "N/A (offline)" in both.
        val backendSessionId = sessionContext.backendSessionId ?: "N/A (offline)"

        if (!lifecycleManager.shouldProceed(localSessionId)) {
            Verbose.debugD(
                "[SESSION_INIT_CONTEXT] Session $localSessionId was cancelled, skipping context phase"
            )
            return
        }

        // Check if already completed (idempotency)
        if (sessionRepository.isContextPhaseCompleted(localSessionId)) {
            Verbose.debugD("Context phase already completed for session: $localSessionId")
            return
        }

        try {

                    Verbose.debugD("[SESSION_INIT_CONTEXT] Starting context phase: local=$localSessionId backend=$backendSessionId offline=${sessionContext.isOffline}")

                    // Set session context holder
                    CurrentSessionHolder.current.set(sessionContext)

                    // Initialize debug log
                    try {
                        // Hand the session context to the frame captor
                        RecordingComponents.getInstance(
                            screenshotDep = ScreenshotModule.getInstance(),
                            screenActionDep = ScreenActionModule.getInstance()
                        ).getSessionDebugLog().bindSession(sessionContext)

                        // Initialize debug log writer
                        val debugLog = RecordingComponents.getInstance(
                            screenshotDep = ScreenshotModule.getInstance(),
                            screenActionDep = ScreenActionModule.getInstance()
                        ).getDebugLogManager()
                        // Any failure while binding the session or fetching the debug log is
                        // caught below and only logged, so the context phase continues without it.
                        TelemetryLogger.debugLog = debugLog
                        Verbose.debugD("[SESSION_INIT_CONTEXT] Debug log initialized for session: $localSessionId")
                    } catch (e: Exception) {
                        Verbose.debugE("[SESSION_INIT_CONTEXT] Failed to initialize debug log: ${e.message}")
                    }

                    // The purge runs each time the phase gets past the cancellation and
                    // idempotency checks.
                    SessionPurger.purge()

                    // The replace produces the event name "[ startUXCam ]". All attached values
                    // are strings, including the offline flag.
                    TelemetryLogger.logEvent(
                        "[ #event# ]".replace("#event#", "startUXCam"), hashMapOf(
                            "phase" to "context",
                            "localSessionId" to localSessionId,
                            "backendSessionId" to backendSessionId,
                            "isOfflineSession" to "${sessionContext.isOffline}"
                        )
                    )

                    // Execute context init tasks
                    activityStartTasks.registerAppCallbacks()
                    serviceHandler.onContextReady()

                    // If the session is cancelled at this point, the app callbacks and
                    // onContextReady have already run but completion is not recorded. A later call
                    // would then run them again.
                    if (!lifecycleManager.shouldProceed(localSessionId)) {
                        Verbose.debugD(
                            "[SESSION_INIT_CONTEXT] Session $localSessionId was cancelled during context init, aborting"
                        )
                        return
                    }

                    // Mark as completed
                    sessionRepository.setContextPhaseCompleted(localSessionId, true)
                    lifecycleManager.onContextPhaseCompleted(sessionContext)
                    Verbose.debugD("[SESSION_INIT_CONTEXT] Context phase completed for session: $localSessionId")

        } catch (e: Exception) {
            Verbose.debugE(
                "[SESSION_INIT_CONTEXT] Failed to complete context phase for session: $localSessionId: ${e.message}"
            )
            // The exception is rethrown so the caller sees the failure. setContextPhaseCompleted
            // is skipped, which leaves the phase able to run again.
            throw e
        }
    }
}
