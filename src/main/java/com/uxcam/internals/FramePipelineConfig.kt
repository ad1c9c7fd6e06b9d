package com.uxcam.internals

import android.graphics.Bitmap

/**
 * Pipeline configuration.
 *
 * @property maxQueueSize            Max frames held in the queue (default 3)
 * @property maxAgeMs                Oldest frame age before eviction
 * @property contextWaitBudgetMs     Time budget for processor to wait for context
 * @property bufferScalePercent      Capture-resolution scaling in percent (default 75)
 * @property bufferFormat            Bitmap format
 * @property width                   Target output width
 * @property height                  Target output height
 * @property frameRate               Target encoder frame rate (fps)
 * @property enableInPlaceOcclusion  When true, occlusions paint directly onto the working bitmap.
 *                                   Default: true.
 * @property enableBlackFramesOnPause When true, black frames are encoded while the recording
 *                                   is paused. Default: true.
 * @property shutdownDrainTimeoutMs  Total wall-clock budget for draining the pipeline on shutdown.
 * @property shutdownCaptureTimeoutMs Max time to wait for the capture loop to finish
 *                                   after shutdown signal.
 */
data class FramePipelineConfig(
    val maxQueueSize: Int = 3,
    val maxAgeMs: Long,
    val contextWaitBudgetMs: Long = 40L,
    val bufferScalePercent: Int = 75,
    val bufferFormat: Bitmap.Config,
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val enableInPlaceOcclusion: Boolean = true,
    val enableBlackFramesOnPause: Boolean = true,
    val shutdownDrainTimeoutMs: Long = 1000L,
    val shutdownCaptureTimeoutMs: Long = 500L,
)
