package com.uxcam.internals

import android.app.Activity
import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the asynchronous phase of session start.
 * Runs the context phase, starts the session for an activity
 * and notifies the verification listeners.
 */
internal class SessionStartTask(
    private val activity: Activity?,
    private val request: SessionContext,
    private val controller: SdkStarter
) {

    /**
     * Executes context initialization under cancellation checks,
     * launches activity tracking, toggles the backgrounded flag,
     * and notifies any registered verification listeners.
     */
    suspend fun run() {
        try {
            // ---- Hand the session context to the lifecycle manager ----
            controller.lifecycleManager.onVerificationCompleted(request)

            // Cancellation is checked both before and after the context phase, because the session
            // can be cancelled while that phase runs. Returning here skips listener notification
            // and the failure path.
            if (!controller.lifecycleManager.shouldProceed(request.localSessionId)) {
                Verbose.debugD("[SESSION_START] Session ${request.localSessionId} was cancelled before context phase")
                return
            }

            // ---- Run the context phase ----
            controller.sessionInitializer.runContextPhase(request)

            if (!controller.lifecycleManager.shouldProceed(request.localSessionId)) {
                Verbose.debugD("[SESSION_START] Session ${request.localSessionId} was cancelled after context phase")
                return
            }

            // ---- Tracking the activity on the main thread ----
            withContext(Dispatchers.Main) {
                // Suspends until the launcher finishes on the main thread, so backgrounded is
                // cleared only afterwards.
                SessionStartLauncher(activity, request, controller).run()
            }

            // ---- Mark app as no longer backgrounded ----
            controller.sessionRepository.backgrounded = false

            // ---- Notify any registered verification listeners ----
            val listeners = controller.sessionRepository.listeners
            // Each listener has its own try, so one that throws neither stops the rest nor
            // triggers the session failure path below.
            for (listener in listeners) {
                try {
                    listener.onVerificationSuccess()
                } catch (e: Exception) {
                    Verbose.debugW(
                        ErrorFormatter.format(e, StringBuilder("Failed to notify verification listener: "))
                    )
                }
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // ---- Something went wrong during initialization ----
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to initialize session: ")))
            // Failure path order: mark failed, clear recording, launch cleanup, then notify
            // verification failure.
            controller.lifecycleManager.markFailed(ErrorCode.INTERNAL_ERROR, e.message)

            // Reset the recording flag
            val sessionMgr = controller.getSessionState()
            val repo = sessionMgr.sessionRepository
            repo.recording = false

            // Launch the start-failure handling
            val handler = SessionStartFailureHandler(sessionMgr)
            // Launched without waiting; run returns before the failure handler completes.
            sessionMgr.ioScope.launch { LifecycleRunner(handler::run, "mark start failed").run() }

            // Tell anyone listening that verification failed
            controller.notifyVerificationFailed(e.message)
        }
    }
}
