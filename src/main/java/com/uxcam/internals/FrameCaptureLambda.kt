/*
 * Runs one capture step for a FrameCapturer and turns the result into a FramePacket. It assigns a
 * frame id, reads rotation and orientation from the current Activity, and takes the screen context
 * and occlusion-state screen names. It then delegates the bitmap capture to capturer.captureFrame.
 * The context's validity window decides whether the packet goes to occlusion or stays CAPTURED. A
 * missing Activity, a failed capture or any exception increments telemetry.totalSkipped and yields
 * null; a success increments totalCaptured, and cancellation is rethrown.
 */
package com.uxcam.internals

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.shared.state.ScreenSnapshot
import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

@Suppress("UnsafeCast")
internal class FrameCaptureLambda(
    private val capturer: FrameCapturer
) {
    suspend operator fun invoke(scope: CoroutineScope): FramePacket? {
        // Generate frame ID at capture time
        val frameId = capturer.frameIdCounter.incrementAndGet()
        val startMs = System.currentTimeMillis()

        /* Use elapsedRealtimeNanos for absolute timing */
        val captureNanos = SystemClock.elapsedRealtimeNanos()

        return try {
            val currentActivity = Util.getCurrentContext() as? Activity
            if (currentActivity == null) {
                // Export skipped frame event
                val telemetry = capturer.telemetry
                telemetry.totalSkipped.incrementAndGet()
                Log.d(
                    "EncodingTelemetry",
                    "recordCaptureSkipped: frameId=$frameId, reason=no_activity, totalSkipped=${telemetry.totalSkipped.get()}"
                )
                return null
            }

            // Get device orientation
            // An Activity whose context has no display (as under Robolectric) throws on display;
            // its window manager's display then gives the rotation.
            val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && runCatching { currentActivity.display }.isSuccess) {
                // Reached only when reading display did not throw; a null display gives rotation
                // 0.
                currentActivity.display?.rotation ?: 0
            } else {
                @Suppress("DEPRECATION")
                currentActivity.windowManager.defaultDisplay.rotation
            }
            val orientation = currentActivity.resources.configuration.orientation

            // Get current context
            val contextProvider = capturer.screenContextProvider
            // This context supplies the primary screen name, the contextId and the validity window
            // used further down.
            val shotCtx = contextProvider.getOrCreateContext()

            val screenName = shotCtx.primaryScreen.screenName

            // A failure to read the occlusion screen state only drops the two secondary names; the
            // capture still goes ahead.
            val snapshot: ScreenSnapshot? = try {
                ScreenshotModule.getInstance().getOcclusionScreenState().current()
            } catch (e: Exception) {
                null
            }
            val secondaryScreenName = snapshot?.getScreenName()
            val previousScreenName = snapshot?.getPreviousScreenName()

            // Capture using FrameCaptureModule
            val captured = capturer.captureFrame(
                activity = currentActivity,
                primaryScreenName = screenName,
                screenName = secondaryScreenName,
                previousScreenName = previousScreenName,
                contextId = shotCtx.contextId,
                hasStableFrom = shotCtx.stableFromNs != null
            )

            // captureFrame returns null both for a missing bitmap and for any non-cancellation
            // error, so both are reported here as capture_failed.
            if (captured == null) {
                // Export failed frame event
                val telemetry = capturer.telemetry
                telemetry.totalSkipped.incrementAndGet()
                Log.d(
                    "EncodingTelemetry",
                    "recordCaptureSkipped: frameId=$frameId, reason=capture_failed, totalSkipped=${telemetry.totalSkipped.get()}"
                )
                return null
            }

            // Move the context's start back to this frame when it was captured before the context became valid
            val frameCtx = if (shotCtx.stableFromNs != null && captureNanos < shotCtx.validFromNs) {
                // Only contexts with stableFromNs are moved back: with validFromNs 2,000 and
                // captureNanos 1,500, the frame's context starts at 1,500.
                shotCtx.copy(validFromNs = captureNanos)
            } else {
                shotCtx
            }

            // Holds the Activity weakly, together with the root views found during capture, for
            // the later occlusion step.
            val occlCtx = OcclusionContext(WeakReference(currentActivity), captured.viewRoots)

            val bitmap = captured.bitmap
            // toRecordingTime is a member extension of FrameCapturer, so it has to be called
            // inside with(capturer).
            val recordingTime = with(capturer) { captureNanos.toRecordingTime() }
            // READY_FOR_OCCLUSION needs stableFromNs and a capture time in [validFromNs,
            // validToNs), where a null validToNs leaves the end open. Because of the adjustment
            // above, only validToNs can fail here: with validToNs 5,000, a capture at 6,000 stays
            // CAPTURED.
            val pipeState = if (frameCtx.stableFromNs != null && captureNanos >= frameCtx.validFromNs) {
                val mapHash = frameCtx.validToNs
                if (mapHash == null || captureNanos < mapHash) {
                    FrameState.READY_FOR_OCCLUSION
                } else {
                    FrameState.CAPTURED
                }
            } else {
                FrameState.CAPTURED
            }
            // Integer division to whole milliseconds, so 12,400,000 ns becomes 12; it covers
            // everything since captureNanos, not just the bitmap capture.
            val captureDuration = (SystemClock.elapsedRealtimeNanos() - captureNanos) / 1_000_000

            val packet = FramePacket(
                frameId = frameId,
                bitmap = bitmap,
                rotation = rotation,
                orientation = orientation,
                monotonicCaptureNs = captureNanos,
                wallClockMs = startMs,
                captureTimeRelativeMs = recordingTime,
                screenContext = frameCtx,
                state = pipeState,
                captureMethod = captured.captureMethod,
                captureDurationMs = captureDuration,
                returnToPool = captured.returnToPool,
                occlusionContext = occlCtx
            )

            // Export successful capture
            capturer.telemetry.totalCaptured.incrementAndGet()

            packet
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler, so it is neither counted as
            // skipped nor logged as an error.
            throw e
        } catch (e: Exception) {
            // Export error event
            capturer.telemetry.totalSkipped.incrementAndGet()
            Log.d("EncodingTelemetry", "recordCaptureError: frameId=$frameId, error=${e.message}")
            val errorMap = HashMap<String, String?>()
            val errorEvent = "[ #event# ]".replace("#event#", "Frame Capture Error")
            errorMap["site_of_error"] = "EncodingTelemetry::recordCaptureError()"
            errorMap["frame_id"] = frameId.toString()
            errorMap["error"] = e.message
            // Sends the error event with the frame id and message; on any exception the step still
            // returns null.
            EventLogger.logError(errorEvent, errorMap)
            null
        }
    }
}
