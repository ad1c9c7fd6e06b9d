/*
 * Decides what happens to the recording session when the app goes to the background and comes
 * back, using fields on the shared SessionTracker to carry state between the two calls.
 * onBackground either launches a SessionStopTask at once or, when a short-break delay is set, only
 * marks the session paused and stamps the pause time. onForeground reads those stamps back. Within
 * the delay it resumes the same session and shifts the recording timeline. Past the delay it stops
 * the session through the stop gateway and restarts it from the stop callback. Otherwise it
 * restarts a session found STOPPED. The session clock on RecordingComponents tracks paused time on
 * both paths.
 */
package com.uxcam.internals

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.di.ScreenshotModule
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Turns app background/foreground events into session stop, pause and restart decisions. A
 * non-zero startTime on the SessionTracker is used as the short-break delay in ms.
 */
internal class LifecycleSessionController(
    val sessionRepository: SessionTracker,
    private val scope: CoroutineScope,
    sourceTag: String
) {

    /**
     * Stop task launched by the last onBackground that had no short break. Both lifecycle calls
     * cancel it first, so a quick return to the foreground can abort a stop that is still pending.
     */
    private var backgroundJob: Job? = null

    fun onBackground(source: String) {
        Verbose.debugI(
            "[LIFECYCLE_BACKGROUND] Event=onBackground WillStopSession=true Source=$source",
            Verbose.LogTag.SESSION
        )
        Verbose.debugD("App moved to background, initiating session stop (source: $source)")

        // Read once here and copied into lastEventTime below. onForeground prefers that copy over
        // startTime.
        val shortBreakDelay = sessionRepository.startTime
        // Marks that a background happened. onForeground restarts a stopped session only while
        // this is still true.
        sessionRepository.initialized.set(true)

        // Drops any earlier stop task, so only one background decision is pending at a time.
        backgroundJob?.cancel()
        backgroundJob = null

        if (shortBreakDelay > 0) {
            // Failures while reading the session clock are swallowed, so the short-break
            // bookkeeping below still runs.
            try {
                // The components are created on first use here and in the other methods, so
                // whichever call runs first builds them.
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                }
                val sessionClock = RecordingComponents.INSTANCE!!.getSessionClock()
                val now = sessionClock.realtimeProvider()
                // Remember when the break started, unless one is already being tracked
                if (sessionClock.started && sessionClock.pauseStartMs <= 0L) {
                    sessionClock.pauseStartMs = now
                }
            } catch (_: Exception) {
            }
            // Copy of the delay that onForeground reads first, falling back to startTime when this
            // is zero.
            sessionRepository.lastEventTime = shortBreakDelay

            val timestamp = System.currentTimeMillis()
            // Wall-clock pause start. onForeground subtracts it from the current time to get the
            // time spent in the background.
            sessionRepository.pauseTime = timestamp
            sessionRepository.setPaused(true)
            // onForeground clears this flag again, together with the occlude flag, when the break
            // ends.
            ScreenshotModule.getInstance().screenshotStateHolder.setWaitingToStop(true)
            Verbose.debugI(
                "[LIFECYCLE_BACKGROUND] ShortBreakDelay=${shortBreakDelay}ms WaitingForForeground=true Source=$source",
                Verbose.LogTag.SESSION
            )
            val backgroundEvent = EventLogger()
            backgroundEvent.event = backgroundEvent.event.replace("#event#", "allowShortBreak.background")
            backgroundEvent.putInt("pauseDelay", shortBreakDelay.toInt())
                .putString("timestamp", timestamp.toString())
                .send(1)
            // Returns without launching a stop task. The session stays open, and onForeground
            // later decides whether to continue it or restart it.
            return
        }

        // No short break is configured, so the session is stopped now in the controller's scope.
        // The job is kept so that a foreground event can cancel it.
        backgroundJob = scope.launch {
            SessionStopTask(
                source,
                this@LifecycleSessionController
            ).run(this)
        }
    }

    fun onForeground(source: String) {
        if (RecordingComponents.INSTANCE == null) {
            RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
        }
        val starter = RecordingComponents.INSTANCE!!.getSdkStarter()
        val stateHolder = starter.getSessionState().stateHolder
        val config = starter.stopGateway
        val currentState = stateHolder.getSessionState()

        val backgroundTimestamp = sessionRepository.pauseTime // save before it's reset
        val startTimestamp = sessionRepository.startTime
        val lastEventTimestamp = sessionRepository.lastEventTime
        // The delay copied at background time wins over startTime. For example,
        // lastEventTime=10000 gives a 10000 ms window whatever startTime holds.
        val startTimeMs = if (lastEventTimestamp > 0) lastEventTimestamp else startTimestamp
        val hasBackgroundTimestamp = backgroundTimestamp > 0
        // True only when a delay exists and onBackground actually stamped a pause time.
        val shortBreakEnabled = startTimeMs > 0 && hasBackgroundTimestamp

        // Reset short break state
        if (startTimeMs > 0 && !hasBackgroundTimestamp) {
            // A delay with no stamped pause means no short-break background came before this
            // foreground, for example startTime=5000 and pauseTime=0. The delay itself is cleared
            // as well.
            sessionRepository.startTime = 0
            sessionRepository.pauseTime = 0
            sessionRepository.setPaused(false)

            val resetEvent = "[ #event# ]".replace("#event#", "allowShortBreak.resetOnForeground")
            val map = HashMap<String, String>()
            map["reason"] = "no_background_window"
            TelemetryLogger.logEvent(resetEvent, map)
        }

        // A session that is not STOPPED needs no restart, so the background marker is cleared and
        // the restart check below skips it.
        if (currentState != SessionState.STOPPED && sessionRepository.initialized.get()) {
            sessionRepository.initialized.set(false)
        }

        Verbose.debugI(
            "[LIFECYCLE_FOREGROUND] Event=onForeground CurrentState=$currentState CancellingStopJob=${backgroundJob != null} ShortBreakActive=$shortBreakEnabled Source=$source",
            Verbose.LogTag.SESSION
        )
        Verbose.debugD("App moved to foreground, current state: $currentState (source: $source)")

        // Cancels a stop task from onBackground that has not finished yet.
        backgroundJob?.cancel()
        backgroundJob = null

        // The reset above runs only without a recorded pause time, so this branch still sees the
        // original pause.
        if (shortBreakEnabled) {
            val backgroundTime = System.currentTimeMillis()
            // Clamped to zero if the wall clock moved backwards after the pause was stamped.
            val timeWasInBackground = if (backgroundTime > backgroundTimestamp) {
                backgroundTime - backgroundTimestamp
            } else {
                0L
            }

            val stateHolder = ScreenshotModule.getInstance().screenshotStateHolder
            // All short-break state is cleared before an outcome is chosen, so both branches leave
            // the tracker with no delay or pause recorded.
            stateHolder.setWaitingToStop(false)
            stateHolder.setOccludeScreenAndWaitingToStop(false)
            sessionRepository.pauseTime = 0
            sessionRepository.startTime = 0
            sessionRepository.lastEventTime = 0

            // Example: with a 10000 ms delay, a return after 4000 ms continues the session. A
            // return after 10000 ms or more takes the restart branch, since equality is not less.
            if (timeWasInBackground < startTimeMs) {
                val continueEvent = EventLogger()
                continueEvent.event = continueEvent.event.replace("#event#", "allowShortBreak.foreground")
                continueEvent.putInt("pauseDelay", startTimeMs.toInt())
                    .putString("backgroundDuration", timeWasInBackground.toString())
                    .putString("action", "continue_session")
                    .send(1)
                Verbose.debugI(
                    "[LIFECYCLE_FOREGROUND] ShortBreakResume=true Duration=${timeWasInBackground}ms Delay=${startTimeMs}ms Source=$source",
                    Verbose.LogTag.SESSION
                )
                // Adds the tracked pause to paused time minus the time spent in the background. A
                // 4000 ms break therefore removes 4000 ms from what is counted.
                deductShortBreak(timeWasInBackground)
                sessionRepository.setPaused(false)
                // Shift screen recording timeline forward by break duration
                if (timeWasInBackground > 0) {
                    val videoQueue = InstanceHolder.getSharedInstance()
                    val operation: (ScreenVideoController?) -> Unit = { video ->
                        video?.setRecordingOffset(timeWasInBackground)
                    }
                    // Runs now if the controller is ready, otherwise queued until it is
                    videoQueue.whenReady(operation)
                }
                // Cleared so that a later foreground does not treat this session as stopped and
                // needing a restart.
                sessionRepository.initialized.set(false)
                return
            } else {
                val restartEvent = EventLogger()
                restartEvent.event = restartEvent.event.replace("#event#", "allowShortBreak.foreground")
                restartEvent.putInt("pauseDelay", startTimeMs.toInt())
                    .putString("backgroundDuration", timeWasInBackground.toString())
                    .putString("action", "restart_session")
                    .send(1)
                Verbose.debugI(
                    "[LIFECYCLE_FOREGROUND] ShortBreakRestart=true Duration=${timeWasInBackground}ms Delay=${startTimeMs}ms Source=$source",
                    Verbose.LogTag.SESSION
                )

                // The restart waits for the stop result. onShortBreakResolved starts a new session
                // only if the stop succeeded.
                val callback = SessionStopCallback { _, success ->
                    onShortBreakResolved(source, starter, sessionRepository, success)
                }
                // Launched on the SDK-wide scope and not stored in backgroundJob, so later
                // lifecycle calls do not cancel this stop.
                SdkScope.scope.launch {
                    config.stopSession(false, "", false, callback)
                }
                return
            }
        }

        // Restarts only when the session is STOPPED and onBackground's marker is still set. For
        // example, STOPPED with initialized true restarts, while any other state or a cleared
        // marker skips.
        if (currentState != SessionState.STOPPED || !sessionRepository.initialized.get()) {
            Verbose.i(
                "[LIFECYCLE_FOREGROUND] SkippingRestart=true CurrentState=$currentState Source=$source",
                Verbose.LogTag.SESSION
            )
            Verbose.debugD("Skipping session restart, current state: $currentState")
        } else {
            Verbose.i(
                "[LIFECYCLE_FOREGROUND] TriggeringForegroundResume=true Reason=SessionInStoppedState Source=$source",
                Verbose.LogTag.SESSION
            )
            Verbose.debugD("Restarting session after background stop")
            sessionRepository.backgrounded = false
            // A failed restart is only logged and does not prevent the upload rescheduling below.
            try {
                starter.startWithTrigger(ForegroundResume, false)
                Verbose.i("[LIFECYCLE_FOREGROUND] ForegroundResumeDispatched=true Source=$source", Verbose.LogTag.SESSION)
                Verbose.debugD("Session restart triggered successfully")
            } catch (e: Exception) {
                Verbose.debugE("Error restarting session on foreground: ${e.message}")
                Verbose.e("[LIFECYCLE_FOREGROUND] ForegroundResumeFailed=true Error=${e.javaClass.simpleName} Message=${e.message} Source=$source", Verbose.LogTag.SESSION)
            }
        }

        // For an active session, any tracked pause is added to paused time in full, with no break
        // allowance.
        if (currentState == SessionState.ACTIVE) {
            deductShortBreak(0L)
        }

        // Reached only when no short break was active, since both short-break branches return
        // above. A failure here is logged and ignored.
        try {
            SessionUploadManager.getInstance().enqueueProcessPendingQueue()
        } catch (e: Exception) {
            Verbose.debugW("Failed to re-schedule pending uploads on foreground: ${e.message}")
        }
    }

    companion object {

        /**
         * Adds the time since pauseStartMs, less breakMs, to pausedDurationMs and then clears the
         * pause marker. Example: pause at 1000, now 6000 and breakMs 4000 adds 1000 ms, while
         * breakMs 7000 adds 0 because the result is clamped at zero. Nothing changes if the clock
         * has not started or no pause is tracked. Any exception is swallowed.
         */
        private fun deductShortBreak(breakMs: Long) {
            try {
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                }
                val sessionClock = RecordingComponents.INSTANCE!!.getSessionClock()
                val now = sessionClock.realtimeProvider()
                // Count the tracked pause, less the allowed break, as paused time
                if (sessionClock.started && sessionClock.pauseStartMs != 0L) {
                    val pausedMs = ((now - sessionClock.pauseStartMs).coerceAtLeast(0L) - breakMs).coerceAtLeast(0L)
                    sessionClock.pausedDurationMs += pausedMs
                    sessionClock.pauseStartMs = 0L
                }
            } catch (_: Exception) {}
        }

        /**
         * Stop callback for an expired short break. It clears the background marker and both delay
         * fields whatever the outcome, so the next foreground starts from a clean tracker. It then
         * restarts the session only after a successful stop.
         */
        private fun onShortBreakResolved(
            source: String,
            starter: SdkStarter, sessionRepository: SessionTracker,
            success: Boolean
        ) {
            sessionRepository.backgrounded = false
            sessionRepository.initialized.set(false)
            sessionRepository.startTime = 0
            sessionRepository.lastEventTime = 0

            if (success) {
                try {
                    starter.startWithTrigger(ForegroundResume, false)
                    Verbose.debugI("[LIFECYCLE_FOREGROUND] ForegroundResumeDispatched=true Source=$source", Verbose.LogTag.SESSION)
                    Verbose.debugD("Session restart triggered successfully after short break expiry")
                } catch (e: Exception) {
                    Verbose.debugE("Error restarting session on foreground after short break expiry: ${e.message}")
                    Verbose.e("[LIFECYCLE_FOREGROUND] ForegroundResumeFailed=true Error=${e.javaClass.simpleName} Message=${e.message} Source=$source", Verbose.LogTag.SESSION)
                }
            } else {
                Verbose.debugW("Short break stop failed; skipping restart")
                Verbose.w("[LIFECYCLE_FOREGROUND] ShortBreakStopFailed=true Source=$source", Verbose.LogTag.SESSION)
            }
        }
    }
}
