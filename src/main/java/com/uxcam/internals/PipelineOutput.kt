/*
 * Produces at most one transformed frame per call by capturing a bitmap and passing it through the
 * transformer. It counts every call that ends without a frame in the shared telemetry. The mutex
 * lets only one capture-and-transform run at a time across concurrent callers. That work runs on
 * Dispatchers.Default, except the capture itself, which switches to the producer's context.
 */
package com.uxcam.internals

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PipelineOutput(
    private val bitmapProducer: FrameCapturer,
    private val transformationPipeline: FrameTransformer,
    config: FramePipelineConfig,
    private val telemetry: EncodingTelemetry
) {
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
    private val mutex = Mutex()

    suspend fun processFrame(): FramePacket? {
        val frame = withContext(dispatcher) {
            mutex.withLock {
                // Capture runs on the producer's own scope
                // (its dispatcher, the caller's job: stopping the frame loop ends a capture awaiting the main thread)
                val bitmap = withContext(bitmapProducer.scope.coroutineContext.minusKey(Job)) {
                    bitmapProducer.invoke()
                }
                if (bitmap == null) {
                    null
                } else {
                    // Apply transformations
                    transformationPipeline.transform(bitmap)
                }
            }
        }
        // A null bitmap from the producer arrives here as a null frame, bumps totalNoFrame and
        // returns null to the caller.
        if (frame == null) {
            telemetry.totalNoFrame.incrementAndGet()
            Log.d("EncodingTelemetry", "recordCadenceNoFrame: totalNoFrame=" + telemetry.totalNoFrame.get())
            return null
        }
        return frame
    }
}
