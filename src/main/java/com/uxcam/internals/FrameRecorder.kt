package com.uxcam.internals

import com.uxcam.screenshot.capture.releaseToPoolOrRecycle
import kotlinx.coroutines.runBlocking

/**
 * Pull-based frame producer. [peek] pulls the next frame from the pipeline; [push] reports the
 * frame's capture time and releases its bitmap.
 *
 * [nextFrame] returns null when the session is active or paused. All bitmap release goes through
 * [releaseToPoolOrRecycle] — this class does NOT release bitmaps directly.
 */
internal class FrameRecorder(
    private val sessionRepository: SessionTracker,
    telemetry: EncodingTelemetry,
    private val pipeline: PipelineOutput,
    private val frameListener: FrameProcessor?
) : FrameProducer {

    override suspend fun nextFrame(): FramePacket? {
        // A frame is pulled only when the session is neither active nor paused; otherwise the
        // pipeline is not touched.
        if (!sessionRepository.active && !sessionRepository.paused) {
            return pipeline.processFrame()
        }
        return null
    }

    /**
     * runBlocking blocks the calling thread until processFrame completes.
     */
    override fun peek(): FramePacket? = runBlocking { nextFrame() }

    override fun push(frame: FramePacket) {
        // Frames without a bitmap are not reported to the listener; the release below is null-safe
        // for them.
        if (frame.bitmap != null) {
            frameListener?.recordFrame(frame.monotonicCaptureNs)
        }
        frame.bitmap?.releaseToPoolOrRecycle(frame.returnToPool)
    }

    override fun flush() {
        /* no-op: no queue to drain */
    }
}
