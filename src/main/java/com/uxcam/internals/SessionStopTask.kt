/*
 * Reads the cancel-on-background flag and makes sure the shared RecordingComponents exists. It
 * then reaches the starter's stop gateway and asks it to stop the session, passing the cancel
 * choice through. Only when the gateway reports success is the session repository's backgrounded
 * flag cleared. Any exception along the way, including a failed cast, is logged with its stack
 * trace and swallowed, so it never leaves the coroutine.
 */
package com.uxcam.internals

import com.uxcam.ErrorFormatter
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.di.ScreenshotModule

import kotlinx.coroutines.CoroutineScope

/**
 * Stops the current session when the app goes to the background.
 */
internal class SessionStopTask(
    private val source: String,
    private val gateway: LifecycleSessionController
) {
    /**
     * Stops the current session. If dataModelConfig.cancelOnBackground is true the session
     * is cancelled without upload, otherwise the session upload is triggered.
     */
    internal suspend fun run(scope: CoroutineScope) {
        try {
            val shouldCancel = DataModelConfig.cancelOnBackground
            Verbose.debugI(
                "[LIFECYCLE_BACKGROUND] StoppingSession=true Reason=AppInBackground " +
                    "Method=SessionStopGateway ShouldCancel=$shouldCancel TriggerUpload=${!shouldCancel} Source=$source",
                Verbose.LogTag.SESSION
            )

            // Creates the shared components on demand so that the non-null assertion on the next
            // line holds.
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE = RecordingComponents(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                )
            }
            val sdkComponents = RecordingComponents.INSTANCE!!
            val starter = sdkComponents.getSdkStarter()
            val sessionState = starter.sessionOperationsLazy.value
            val stopGateway = starter.stopGateway
            // Log pre-stop state
            Verbose.debugI(
                "[LIFECYCLE_BACKGROUND] BeforeStop GatewayState=${(sessionState as SessionManager).stateHolder.getSessionState()} " +
                    "Source=$source",
                Verbose.LogTag.SESSION
            )

            // The third argument carries the cancel choice; when the request returns false,
            // backgrounded is left as it was.
            val result = stopGateway.request(false, "", shouldCancel)
            if (result) {
                if (shouldCancel) {
                    Verbose.debugD("Session stopped successfully (cancelled - no upload)")
                } else {
                    Verbose.debugD("Session stopped successfully (upload triggered)")
                }

                gateway.sessionRepository.backgrounded = false
            }
        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Error stopping session on background: ")))
            e.printStackTrace()
        }
    }
}
