package com.uxcam.internals

import android.graphics.Bitmap

import java.util.concurrent.atomic.AtomicLong

/**
 * Frame packet flowing through the pipeline.
 * Carries visual data (Bitmap) + timing + metadata.
 */
@Suppress("LongParameterList")
data class FramePacket(
    /** Monotonic frame identifier used for ordering/dedup */
    val frameId: Long,

    /** Visual payload (bitmap). */
    @JvmField val bitmap: Bitmap?,

    /** Surface rotation */
    val rotation: Int,

    /** Device orientation */
    val orientation: Int,

    /** Monotonic capture timestamp (ns) */
    val monotonicCaptureNs: Long,

    /** Wall-clock capture time (ms) */
    val wallClockMs: Long,

    /** Relative capture time (ms) */
    @JvmField val captureTimeRelativeMs: Long,

    /** Screen context */
    val screenContext: ScreenContext,

    /** Name of screen being captured at time of frame capture */
    val capturedScreenName: String = screenContext.primaryScreen.screenName,

    /** Pipeline state */
    val state: FrameState,

    /** Timestamp when frame processing completed (before encoding) */
    val processingTimestampNs: Long? = null,

    /** Timestamp when frame was passed to encoder */
    val encodingTimestampNs: Long? = null,

    /** Capture method used */
    val captureMethod: String,

    /** Captured duration in ms (capture only) */
    val captureDurationMs: Long,

    /** Returns the bitmap to its pool */
    val returnToPool: ((Bitmap) -> Unit)?,

    /** Occlusion context computed during processing stage. */
    val occlusionContext: OcclusionContext? = null,
) {
    /**
     * copy() and equals on this data class share and compare the bitmap and returnToPool by
     * reference. A copy is not a separate bitmap.
     */
    companion object {
        /**
         * Shared by every packet on every thread. Atomic updates keep concurrent producers from
         * getting the same id.
         */
        @JvmField
        val nextFrameId = AtomicLong(0)
    }
}
