/*
 * Holds the shared capture state for the frame pipeline: the coroutine scope, the frame id
 * counter, the telemetry, and the context and session trackers. It also performs the bitmap
 * capture itself. invoke builds a FrameCaptureLambda over this instance, which reads those fields
 * and calls back into captureFrame and toRecordingTime. captureFrame masks the Activity's root
 * views at full display size and asks the Activity's FrameCaptureAdapter for a bitmap. close
 * cancels the scope and clears the pending set.
 */
package com.uxcam.internals

import android.app.Activity
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.capture.FrameCaptureAdapter
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.di.ScreenshotModule
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Suppress("UnsafeCast", "CognitiveComplexMethod")
internal class FrameCapturer(
    val screenContextProvider: ScreenContextTracker,
    val sessionRepository: SessionTracker,
    val telemetry: EncodingTelemetry,
    config: FramePipelineConfig
) {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; close cancels the whole
     * scope.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val scanning = AtomicBoolean(false)
    private val pending = Collections.newSetFromMap(ConcurrentHashMap<Any, Boolean>())
    /**
     * Incremented before use in FrameCaptureLambda, so the first frame id is 1.
     */
    val frameIdCounter = AtomicLong(0)

    @Suppress("LongParameterList")
    suspend fun captureFrame(
        activity: Activity,
        primaryScreenName: String,
        screenName: String?,
        previousScreenName: String?,
        contextId: Long?,
        hasStableFrom: Boolean
    ): CaptureResult? {
        // Any other Throwable, including from the adapter, becomes null; cancellation propagates.
        return try {
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE =
                    RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
            }
            val controller = RecordingComponents.INSTANCE!!.getScreenshotCaptureController()
            // Without activity data the capture is not attempted and the result is null.
            val activityData = sessionRepository.activityData ?: return null

            // Captures at the full display size in pixels, rather than at a fixed configured size.
            val dm = activity.resources.displayMetrics
            val w = dm.widthPixels
            val h = dm.heightPixels

            val maskedRects = controller.findRootViews(activity, activityData, w)
            val adapter: FrameCaptureAdapter =
                FrameCaptureModule.getInstance().getAdapter(activity)

            // The adapter's result is destructured in order: bitmap, capture method name,
            // pool-return hook.
            val (bmp, captureMethod, returnToPool) = adapter.captureFrame(
                activity,
                maskedRects,
                w,
                h,
                primaryScreenName,
                screenName,
                previousScreenName,
                contextId,
                hasStableFrom
            )

            if (bmp != null) {
                // A missing method name is recorded as "Unknown".
                CaptureResult(bmp, maskedRects, captureMethod ?: "Unknown", returnToPool)
            } else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure, including errors from the adapter, becomes a null result that the
            // caller counts as skipped.
            null
        }
    }

    /** Captures one frame packet of the current Activity; the pipeline's capture step. */
    suspend fun invoke(): FramePacket? = FrameCaptureLambda(this).invoke(scope)

    /** Ends the capture scope when the pipeline context closes. */
    fun close() {
        // Ends the scope's coroutines; this instance does not recreate the scope, so it should not
        // be reused afterwards.
        scope.cancel()
        pending.clear()
    }

    /**
     * Turns an elapsedRealtimeNanos value into recording time through the session clock.
     */
    fun Long.toRecordingTime(): Long {
        // Uses the session clock's elapsed time since this timestamp when available. A missing
        // clock throws at the !!, and that or any other error falls back to
        // ServiceHandler.startTime.
        return try {
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE =
                    RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
            }
            val sessionClock =
                RecordingComponents.INSTANCE!!.getSessionClock()
            sessionClock!!.getElapsedMillisSince(this)
        } catch (e: Throwable) {
            // Fallback: this value in nanoseconds is divided to milliseconds and startTime
            // subtracted; for 5,000,000,000 ns and a startTime of 4,200 the result is 800, and a
            // negative result is clamped to 0.
            val startNs = com.uxcam.ServiceHandler.startTime
            if (startNs > 0) {
                val currentTimeNs = this / NANOS_TO_MILLIS_FACTOR
                val recTime = currentTimeNs - startNs
                if (recTime >= 0) recTime else 0
            } else {
                0L // Value not set, return 0
            }
        }
    }

    /**
     * Nanoseconds per millisecond, used in the fallback conversion.
     */
    companion object { const val NANOS_TO_MILLIS_FACTOR = 1_000_000 }
}
