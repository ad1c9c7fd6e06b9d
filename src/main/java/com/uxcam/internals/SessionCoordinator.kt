/*
 * Resets recording state when a session stops. cleanup cancels the tick job, clears the start time
 * and the session-active and recording flags, drops activity data, sets screenshot orientation to
 * -1 and sets sdkState to 2. A manual stop also marks the tracker backgrounded. It then resets
 * AppLaunchTracker so the next activity is awaited as a first, non-cold launch. serviceHandler is
 * not used here; StopSessionLambda reads it from the coordinator to trigger upload after cleanup.
 */
package com.uxcam.internals

import com.uxcam.ServiceHandler
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.datamodel.DataModelConfig

internal class SessionCoordinator(
    val serviceHandler: ServiceHandler,
    val sessionRepository: SessionTracker
) {
    fun cleanup(isManual: Boolean) {
        Verbose.debugI("[COORDINATOR_CLEANUP] ServiceRunning=${FlagHolder.enabled} VerificationStarted=false", Verbose.LogTag.SESSION)
        // If RecordingComponents.INSTANCE is absent, it is created here from the screenshot and
        // screen action modules so that the non-null assertion below has an instance to read.
        if (RecordingComponents.INSTANCE == null) {
            RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.instance, ScreenActionModule.instance)
        }
        // Reading value initializes the lazy holder if needed; a null job leaves nothing to
        // cancel.
        RecordingComponents.INSTANCE!!.tickJobLazy.value.job?.cancel()

        sessionRepository.startTime = 0
        DataModelConfig.sessionActive = false
        sessionRepository.recording = false

        Verbose.debugD("Clearing UXCam activity data")
        if (sessionRepository.activityData != null) {
            try {
                Verbose.debugD("Activity cleanup for session stop", Verbose.LogTag.DEFAULT)
            } catch (e: Exception) {
                Verbose.debugD("Error in activity cleanup: ${e.message ?: e.toString()}", Verbose.LogTag.DEFAULT)
            }
            Verbose.debugI("[COORDINATOR_CLEANUP] OnStopTaskCalled=true", Verbose.LogTag.SESSION)
        }
        // Activity data is cleared whether or not it was set.
        sessionRepository.setActivityData(null)
        ScreenshotModule.instance.screenshotStateHolder.orientation = -1
        sessionRepository.sdkState = 2

        if (isManual) {
            sessionRepository.backgrounded = true
        }

        if (RecordingComponents.INSTANCE == null) {
            RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.instance, ScreenActionModule.instance)
        }
        // Launch tracking restarts from scratch: the next activity is awaited as the first one,
        // cold start is off and the launch start time is zero.
        AppLaunchTracker.getInstance().let { helper ->
            Verbose.debugD(LogTags.simpleTag(helper) + "metrics: ${helper.metrics}")
            helper.awaitingFirstActivity = true
            helper.isColdStart = false
            helper.launchStartTime = 0L
        }

        if (sessionRepository.sdkState == 1) {
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.instance, ScreenActionModule.instance)
            }
            RecordingComponents.INSTANCE!!.getTimeProvider().events.clear()
        }
    }
}
