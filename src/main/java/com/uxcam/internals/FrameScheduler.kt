package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking

/**
 * Fixed-rate scheduler that pulls frames from a [FrameProducer] and pushes them to a
 * [VideoEncoder].
 *
 * Behavior:
 * - Captures at `frameRate` FPS by fetching a single frame each cycle and sending exactly that
 *   frame.
 * - No replication/interpolation; if a frame isn't available on time, the cycle is skipped.
 * - While a pending request is set, black frames are sent instead of source frames.
 */
class FrameScheduler(
    private val frameSource: FrameProducer,
    private val encoder: VideoEncoder,
    val frameRate: Int,
) {
    internal var captureJob: Job? = null

    init {
        require(frameSource != null) { "FrameSource cannot be null" }
        require(encoder != null) { "VideoEncoder cannot be null" }
        require(frameRate > 0) { "Frame rate must be positive" }
    }

    internal val running = AtomicBoolean(false)

    internal val stopRequested = AtomicBoolean(false)

    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Example: 30 FPS gives 1000 / 30 = 33 ms. Above 1000 FPS the division gives 0, so it is
     * raised to 1 to keep the loop from running with no delay.
     */
    internal val frameDelayMillis = (1000L / frameRate).coerceAtLeast(1)

    internal val frameDelayNanos = (1_000_000_000L / frameRate).coerceAtLeast(1)

    internal val pendingRequest = AtomicReference<FrameDeliveryState?>(null)

    fun stop() {
        // Blocks the caller until the capture job has finished. captureJob is cleared and running
        // is set to false before the cancel, so the loop also exits at its next running check.
        runBlocking(Dispatchers.Default) {
            val currentJob = captureJob
            captureJob = null
            running.set(false)
            currentJob?.cancelAndJoinJob()
        }
    }

    /** The capture loop that the controller launches in [scope]; its body is [SchedulerLoopLambda]. */
    internal suspend fun runFrameLoop() = SchedulerLoopLambda(this).invoke()

    private suspend fun Job.cancelAndJoinJob() {
        // Errors from cancelling or joining are dropped, so stop() never throws because of them.
        try {
            cancelAndJoin()
        } catch (_: Exception) {}
    }

    /**
     * Internal scheduler cycle that captures at the fixed rate without duplication. Each cycle
     * attempts to fetch exactly one frame; if none is available, no frame is sent to the encoder
     * for that tick. A pending request is served first with black frames until it runs out.
     *
     * Note: Exceptions other than a cancellation are logged and reported, but do not stop the
     * capture loop.
     */
    internal suspend fun captureAndEncodeFrame() {
        try {
            val pending = pendingRequest.get()
            if (pending != null) {
                // An exhausted request makes no frame. It is cleared below, and the same cycle
                // then falls through to a normal frame.
                val pendingFrame: FramePacket? = if (pending.framesRemaining.get() <= 0) {
                    null
                } else {
                    // Each black frame takes the current nextTimestampNs and advances it by
                    // frameStepNs. Example: starting at 0 with a step of 33_333_333, the
                    // frames get 0, 33_333_333 and 66_666_666.
                    val myTimestamp = pending.nextTimestampNs.getAndAdd(pending.frameStepNs)
                    val mappedTimestamp = pending.recordingTimeMapper?.map(myTimestamp)
                    BlackFrameFactory.createBlackFrame(myTimestamp, mappedTimestamp, 0)
                }
                if (pendingFrame != null) {
                    encoder.encodeFrame(pendingFrame)
                    pending.sink?.onTimestamp(pendingFrame.monotonicCaptureNs)
                    if (pending.framesRemaining.decrementAndGet() <= 0) {
                        // compareAndSet clears only this request, so a newer request set meanwhile
                        // is kept.
                        pendingRequest.compareAndSet(pending, null)
                    }
                    // One frame per cycle: a served request never also sends a source frame.
                    return
                }
                pendingRequest.compareAndSet(pending, null)
            }
            // Once a stop is requested, black frames replace source frames.
            val frame: FramePacket? = if (stopRequested.get()) {
                BlackFrameFactory.createBlackFrame(null, null, 0)
            } else {
                frameSource.nextFrame() as FramePacket?
            }
            // A null frame means this tick sends nothing. Frames are never repeated.
            if (frame != null) {
                encoder.encodeFrame(frame)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only Exception is caught, so an Error or a cancellation still ends the loop.
            val message = "Error in frame capture/encode cycle: ${e.message}"
            Verbose.debugE(message)
            val eventBuilder = EventBuilder().start("FrameScheduler::captureAndEncodeFrame()")
            eventBuilder.put("reason", e.message)
            eventBuilder.send(2)
        }
    }
}
