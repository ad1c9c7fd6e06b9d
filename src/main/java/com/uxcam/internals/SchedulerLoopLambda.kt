/*
 * Runs the scheduler's capture loop: one cycle at once, then one per frameDelayMillis, or back to
 * back after a yield while a pending request is set.
 */
package com.uxcam.internals

import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

/** Wraps FrameScheduler's scheduler loop coroutine. */
internal class SchedulerLoopLambda(private val scheduler: FrameScheduler) {
    suspend fun invoke() {
        if (!scheduler.running.get()) return

        scheduler.captureAndEncodeFrame()

        while (true) {
            val delayMs =
                if (scheduler.pendingRequest.get() != null) {
                    0L
                } else {
                    scheduler.frameDelayMillis
                }
            if (delayMs > 0) {
                delay(delayMs)
            } else {
                yield()
            }
            // Checked after the wait so that a stop during the delay skips the next cycle.
            if (!scheduler.running.get()) break
            scheduler.captureAndEncodeFrame()
        }
    }
}
