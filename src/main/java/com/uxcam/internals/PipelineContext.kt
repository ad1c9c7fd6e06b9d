package com.uxcam.internals

import android.os.SystemClock
import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose
import java.io.Closeable

/**
 * Container for the pipeline components of a single session.
 * 
 * Uses volatile flags and a synchronized check in close() so that the context is closed only once.
 */
internal data class PipelineContext(
    val screenContextProvider: ScreenContextTracker,
    val bitmapProducer: FrameCapturer,
    val processingStep: PipelineOutput?,
    val config: FramePipelineConfig,
    val epoch: Long,
    /**
     * Timestamp when this context was created (uptime millis).
     */
    val createdUptime: Long = SystemClock.uptimeMillis()
) : Closeable {
    @Volatile
    var isReady: Boolean = false
    
    @Volatile
    var closed: Boolean = false
    
    /**
     * Marks the context as closed, then releases the bitmap producer and closes the
     * screen context provider. Later calls do nothing.
     */
    override fun close() {

        // Unsynchronized fast path. The second check under the lock lets exactly one caller go on
        // to release resources.
        if (closed) return
        synchronized(this) {
            if (closed) return
            closed = true
            // Cleared together with closed so that any reader seeing the context closed also sees
            // it as not ready.
            isReady = false
        }
        // Resources are released outside the lock. Each close is wrapped separately so a failure
        // in one still lets the other run.
        try {
            bitmapProducer.close()
        } catch (e: Exception) {
            Verbose.debugW(ErrorFormatter.format(e, StringBuilder("Error releasing bitmap producer: ")))
        }
        try {
            screenContextProvider.close()
        } catch (e: Exception) {
            Verbose.debugW(ErrorFormatter.format(e, StringBuilder("Error closing screen context provider: ")))
        }
    }

    override fun toString(): String {
        return "PipelineContext(epoch=$epoch, config=$config, isReady=$isReady, closed=$closed)"
    }
}
