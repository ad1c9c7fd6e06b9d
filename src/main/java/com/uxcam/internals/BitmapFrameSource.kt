/*
 * Captures a frame of the current Activity at a fixed w×h size on request and wraps it in a
 * FramePacket with timing, rotation, orientation and screen-context data. peek does the blocking
 * work. It checks the session tracker, refreshes the screen-action layout scan, and starts an
 * asynchronous capture through FrameCaptureModule. It then waits on a latch for the callback to
 * hand back the bitmap and its pool-return hook. nextFrame runs peek on Dispatchers.Default, and
 * buildFramePacket resolves the screen name before buildFramePacketWithName stamps the packet. The
 * pause flag, pause start, null-return count and monitoring counters are plain fields carried
 * across calls; push returns bitmaps to their pool and flush resets the counters.
 */
package com.uxcam.internals

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import com.uxcam.SessionConstants
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.tracker.ScreenActionTracker
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.capture.releaseToPoolOrRecycle
import com.uxcam.screenshot.di.ScreenshotModule
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BitmapFrameSource(
    val w: Int,
    val h: Int
) : FrameProducer {

    private val sequenceCounter = AtomicLong(0)
    /**
     * Set once peek sees a paused or stopped session, so the pause event is logged only on the
     * first such call and the resume event only on the first recording call after it.
     */
    private var paused = false
    /**
     * Counts peek calls that returned null during the current pause; reported in the resume event,
     * then cleared.
     */
    private var blackFrameCount = 0
    /**
     * Wall-clock time of the switch into pause, used to compute the pause duration on resume.
     */
    private var pauseStartMillis = 0L
    /**
     * Read by get() for the screen context's contextId and then by getAndIncrement() for frameId,
     * so on one thread both get the same value: with the counter at 5 both are 5 and the counter
     * becomes 6.
     */
    private val frameIdCounter = AtomicLong(0)

    // Monitoring
    private var captureAttempts = 0
    /**
     * Together with captureAttempts this gives the timeout rate in the warning; 3 timeouts in 12
     * attempts logs 25.0%.
     */
    private var timeoutCount = 0

    /**
     * peek can block its thread for up to 800 ms on the capture latch, so the suspending entry
     * point moves it onto the Default dispatcher.
     */
    override suspend fun nextFrame(): FramePacket? = withContext(Dispatchers.Default) {
        peek()
    }

    /**
     * Returns null when the session is paused or stopped, when there is no current Activity or
     * activity data, when no bitmap arrived before the wait ended, or when the thread is
     * interrupted. Exceptions other than InterruptedException leave this method.
     */
    override fun peek(): FramePacket? {
            /* Get monotonic timestamp in nanoseconds */
            val capturedMs = System.currentTimeMillis()
            val capturedMonoNanos = SystemClock.elapsedRealtimeNanos()
            // When the session clock has started, its elapsed milliseconds become nanoseconds.
            // Otherwise, or on any exception, System.nanoTime is used, whose origin is arbitrary,
            // so the value derived from it is not relative to the session.
            val sessionClockNanos = try {
                // Creates the shared RecordingComponents singleton on first use; the same lazy
                // step appears in buildFramePacket and FrameCapturer.
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE =
                        RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                }
                val components = RecordingComponents.INSTANCE!!
                val telemetryClient = components.getSessionClock()
                if (telemetryClient != null && telemetryClient.started) {
                    // An elapsed time of 1,500 ms gives 1,500,000,000 ns here.
                    telemetryClient.getElapsedMillis() * MILLIS_FACTOR
                } else {
                    System.nanoTime()
                }
            } catch (e: Exception) {
                System.nanoTime()
            }

            // Divides back to milliseconds (1,500,000,000 / 1,000,000 = 1,500), which becomes the
            // packet's captureTimeRelativeMs.
            val sessionStart: Long = sessionClockNanos / MILLIS_FACTOR

            try {
                /* Check recording state */
                val sessionRepository = CoreModuleLocator.getModules().getSessionTracker()
                // Capture goes ahead only when the tracker is neither paused nor stopped.
                val isRecording = !sessionRepository.paused && !sessionRepository.stopped
                if (!isRecording) {
                    if (!paused) {
                        pauseStartMillis = System.currentTimeMillis()
                        Verbose.debugI(
                            "BitmapFrameSource: Recording paused - switching to black frames",
                            Verbose.LogTag.DEFAULT
                        )

                        // slog: screen_recording_paused
                        val pausedMap = HashMap<String, String>()
                        // Substitutes the event name into the template, giving "[
                        // screen_recording_paused ]".
                        val pausedEvent = "[ #event# ]".replace("#event#", "screen_recording_paused")
                        pausedMap["site_of_error"] = "BitmapFrameSource::nextFramePacketBlocking"
                        EventLogger.logEvent(pausedEvent, pausedMap)
                    }
                    paused = true
                    blackFrameCount++
                    return null// Generate black frame instead of capturing
                }

                /* Resume from pause */
                if (paused) {
                    // Measured from pauseStartMillis, which was set on the first paused call.
                    val pauseDuration = System.currentTimeMillis() - pauseStartMillis
                    Verbose.debugI(
                        "BitmapFrameSource: Recording resumed after${pauseDuration}, generated${blackFrameCount} black frames",
                        Verbose.LogTag.DEFAULT
                    )

                    // slog: screen_recording_resumed
                    val resumedBuilder = EventBuilder()
                    // Replaces any #event# placeholder in the builder's default event name with
                    // the resume event name.
                    resumedBuilder.event = resumedBuilder.event.replace("#event#", "screen_recording_resumed")
                    // The duration is sent as a float string, so 2500 ms becomes "2500.0".
                    resumedBuilder.put("pause_duration_ms", pauseDuration.toFloat().toString())
                    resumedBuilder.put("black_frames_count", blackFrameCount.toString())
                    resumedBuilder.put("site_of_error", "BitmapFrameSource::nextFramePacketBlocking")
                    resumedBuilder.send(1)

                    // Cleared so that the next pause counts its null returns from zero.
                    blackFrameCount = 0
                }
                // Cleared on every recording call so that the next non-recording call logs a fresh
                // pause event.
                paused = false

                /* Capture actual frame */
                val currentActivity = Util.getCurrentContext() as? Activity
                // Without a foreground Activity there is nothing to capture, so a frame_skipped
                // event is logged and nothing is counted as a capture attempt.
                if (currentActivity == null) {
                    Verbose.debugI("[FRAME_CAPTURE] FrameSkipped=true Reason=NoActivity", Verbose.LogTag.DEFAULT)

                    // slog: frame_skipped
                    val skipMap = HashMap<String, String>()
                    val skipEvent = "[ #event# ]".replace("#event#", "frame_skipped")
                    skipMap["reason"] = "no_activity"
                    skipMap["site_of_error"] = "BitmapFrameSource::nextFramePacketBlocking"
                    EventLogger.logEvent(skipEvent, skipMap)

                    return null
                }

                // One count; the capture callback releases it after storing the bitmap and the
                // return hook.
                val latch = CountDownLatch(1)

                // Refresh ScreenActionTracker layout scan if enabled
                if (DataModelConfig.screenActionsEnabled) {
                    // A new tracker is built on every call, and its layout scan runs on this
                    // thread before the capture starts.
                    val tracker = ScreenActionTracker(
                        SessionConstants.framework,
                        ScreenActionModule.getInstance().getScreenActionViewsRepository()
                    )
                    tracker.loopLayout()
                }

                // Hands the bitmap from the callback's thread to this one; the latch orders the
                // write before the read.
                val bitmapRef = AtomicReference<Bitmap?>(null)

                val screenshotController = CoreModuleLocator.getModules().getScreenshotCaptureController()
                // Returns null when the tracker has no activity data, before any capture attempt
                // is counted.
                val activityData = sessionRepository.activityData ?: return null
                // Finds the root views to mask, based on the target width w; the result is passed
                // to the capture as maskedRects.
                val maskedRects =
                    screenshotController.findRootViews(currentActivity, activityData, w)
                val screenName = CoreModuleLocator.getModules().getFragmentScreenTracker().currentScreenName

                val captureStart = System.currentTimeMillis()
                // Counted before the wait, so every started capture enters the timeout-rate
                // denominator.
                captureAttempts++
                val returnToPoolRef = AtomicReference<Any?>(null)

                /* Delegate to FrameCaptureModule */
                FrameCaptureModule.getInstance().getAdapter(currentActivity)
                    .captureFrameAsync(
                        currentActivity,
                        maskedRects,
                        w,
                        h,
                        screenName,
                        null,
                        null,
                        null,
                        true
                    ) { captured, _, returnToPool ->
                        bitmapRef.set(captured)
                        returnToPoolRef.set(returnToPool)
                        latch.countDown()
                    }

                // A timeout does not end the call early: the code still reads bitmapRef, which
                // stays null unless the callback has already run.
                val success = latch.await(800, TimeUnit.MILLISECONDS)

                val duration = System.currentTimeMillis() - captureStart
                if (!success) {
                    timeoutCount++
                    Verbose.debugW(
                        "Frame capture timeout after ${duration}ms (attempt #$captureAttempts, timeout rate: ${timeoutCount * 100.0 / captureAttempts}%)",
                        Verbose.LogTag.DEFAULT
                    )
                }

                val captured = bitmapRef.get() ?: return null

                // The hook is stored as Any? in the reference and cast back to the function type
                // the packet expects.
                @Suppress("UNCHECKED_CAST")
                val returnToPool = returnToPoolRef.get() as ((Bitmap) -> Unit)?
                return buildFramePacket(
                    bitmap = captured,
                    captureDurationMs = System.currentTimeMillis() - capturedMs,
                    capturedMonoNanos = capturedMonoNanos,
                    capturedMs = capturedMs,
                    sessionStart = sessionStart,
                    returnToPool = returnToPool
                )
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that await cleared, so the caller can still see the
                // interruption after the null return.
                Thread.currentThread().interrupt()
                return null
            }
    }

    /**
     * Packets without a bitmap are ignored. Otherwise the bitmap goes back through the packet's
     * returnToPool hook.
     */
    override fun push(packet: FramePacket) {
        /* Return the bitmap to the pool or recycle it */
        packet.bitmap?.let { bitmap ->
            releaseToPoolOrRecycle(
                bitmap,
                packet.returnToPool
            )
        }
    }

    /**
     * Resets only the counters; the paused flag, pause start and frame id sequence are kept.
     */
    override fun flush() {
        blackFrameCount = 0
        timeoutCount = 0
        captureAttempts = 0
    }


    /**
     * Resolves the screen name from the fragment screen tracker; a null or empty name, or any
     * exception, gives "Unknown".
     */
    fun buildFramePacket(
        bitmap: Bitmap,
        captureDurationMs: Long,
        capturedMonoNanos: Long,
        capturedMs: Long,
        sessionStart: Long,
        returnToPool: ((Bitmap) -> Unit)?
    ): FramePacket {
        val screenName =
            try {
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE =
                        RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                }
                val screenTracker = RecordingComponents.INSTANCE!!.getFragmentScreenTracker()

                val name = screenTracker.currentScreenName
                if (name != null && name.isNotEmpty()) name else "Unknown"
            } catch (e: Exception) {
                "Unknown"
            }

        return buildFramePacketWithName(
            bitmap = bitmap,
            captureDurationMs = captureDurationMs,
            capturedMonoNanos = capturedMonoNanos,
            capturedMs = capturedMs,
            sessionStart = sessionStart,
            screenName = screenName,
            returnToPool = returnToPool
        )
    }

    /**
     * Rotation and orientation come from the current Activity at build time, not at capture time.
     * Both default to 0 and 1, and errors are swallowed, leaving those defaults. The packet is
     * marked READY_FOR_ENCODING with no occlusion context.
     */
    private fun buildFramePacketWithName(
        bitmap: Bitmap,
        captureDurationMs: Long,
        capturedMonoNanos: Long,
        capturedMs: Long,
        sessionStart: Long,
        screenName: String,
        returnToPool: ((Bitmap) -> Unit)?
    ): FramePacket {
        /* Get device orientation */
        var rotation = 0
        var orientationValue = 1 // Default to portrait
        try {
            val activity = Util.getCurrentContext() as? Activity
            if (activity != null) {
                // From API 30 the Activity's own display is used, and a null display leaves
                // rotation 0; older versions use the window manager's default display.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val display = activity.display
                    if (display != null) {
                        rotation = display.rotation
                    }
                } else {
                    @Suppress("DEPRECATION")
                    rotation = activity.windowManager.defaultDisplay.rotation
                }
                orientationValue = activity.resources.configuration.orientation
            }
        } catch (e: Exception) {
        }

        // Create default screen context
        val screenContext = ScreenContext(
            contextId = frameIdCounter.get(),
            primaryScreen = ScreenInfo(
                screenName = screenName,
                activityId = 0,
                isUserTagged = false,
                isFragment = false,
                isDialog = false,
                isCompose = false,
                taggingMode = ScreenTagMode.AUTO,
                taggedAt = capturedMs,
                isComplete = true
            ),
            overlayScreens = emptyList(),
            validFromNs = capturedMonoNanos,
            stableFromNs = capturedMonoNanos,
            validToNs = null,
            sessionEpoch = sequenceCounter.get()
        )

        // captureTimeRelativeMs takes the sessionStart milliseconds computed at the start of peek,
        // and captureDurationMs spans from the start of peek, including the clock lookup and
        // layout scan.
        return FramePacket(
            frameId = frameIdCounter.getAndIncrement(),
            bitmap = bitmap,
            rotation = rotation,
            orientation = orientationValue,
            monotonicCaptureNs = capturedMonoNanos,
            wallClockMs = capturedMs,
            captureTimeRelativeMs = sessionStart,
            screenContext = screenContext,
            capturedScreenName = screenName,
            state = FrameState.READY_FOR_ENCODING,
            processingTimestampNs = null,
            encodingTimestampNs = null,
            captureMethod = "ImprovedCapture",
            captureDurationMs = captureDurationMs,
            returnToPool = returnToPool,
            occlusionContext = null
        )
    }

    // Constants
    companion object {
        /**
         * Nanoseconds per millisecond, used to multiply the session clock's milliseconds and to
         * divide the result back.
         */
        private const val MILLIS_FACTOR = 1_000_000L
    }
}
