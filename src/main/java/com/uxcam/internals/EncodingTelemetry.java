/*
 * Collects encoder session statistics in shared atomic counters and backend fields.
 * recordSessionComplete turns them into one debug log line and one analytics event. It only reads
 * the counters and never resets them, so values keep accumulating across calls.
 */
package com.uxcam.internals;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public final class EncodingTelemetry {

    public final AtomicLong frameCount = new AtomicLong(0);

    /**
     * Sum of per-frame encode times in milliseconds; divided by frameCount to give the reported
     * average.
     */
    public final AtomicLong totalEncodeTime = new AtomicLong(0);

    public final AtomicLong totalFailures = new AtomicLong(0);

    public final AtomicLong totalFallbacks = new AtomicLong(0);

    public final AtomicLong totalBytes = new AtomicLong(0);

    public final AtomicLong peakMemory;

    public final AtomicLong lastFrameTime;

    /** Capture cycles that produced no frame, frames skipped by the capturer, frames captured. */
    public final AtomicLong totalNoFrame;

    public final AtomicLong totalSkipped;

    public final AtomicLong totalCaptured;

    public EncoderBackend selectedBackend;

    public EncoderBackend fallbackBackend;

    /**
     * Epoch milliseconds from currentTimeMillis; if it is left at 0, the reported duration equals
     * the current clock value instead of the session length.
     */
    public long startTimeMillis;

    public EncodingTelemetry() {
        totalNoFrame = new AtomicLong(0L);
        totalSkipped = new AtomicLong(0L);
        totalCaptured = new AtomicLong(0L);
        peakMemory = new AtomicLong(0L);
        lastFrameTime = new AtomicLong(0L);
    }

    /**
     * The average is integer division, e.g. 1000 ms over 3 frames reports 333. Zero frames report
     * 0 instead of dividing. Missing backends are sent as unknown and none. The event is sent with
     * 1 on success and 2 on failure.
     */
    public final void recordSessionComplete(boolean successful, long finalFileSize) {
         {
            long sessionDuration = System.currentTimeMillis() - startTimeMillis;
             long avgEncodeTime;
             if (frameCount.get() > 0) {
                 avgEncodeTime = totalEncodeTime.get() / frameCount.get();
             } else {
                 avgEncodeTime = 0L;
             }
            Log.d(
                    "EncodingTelemetry",
                    "recordSessionComplete: successful=" +
                            successful +
                            ", fileSize=" +
                            finalFileSize +
                            ", duration=" +
                            sessionDuration +
                            "ms, frames=" +
                            frameCount.get() +
                            ", avgEncodeTime=" +
                            avgEncodeTime +
                            "ms"
            );
            EventBuilder eventBuilder = new EventBuilder();
            // Fills the #event# placeholder, if present, in the builder's event text with the
            // session event name.
            eventBuilder.event = eventBuilder.event.replace("#event#", "Encoding Session Complete");
            eventBuilder.put("site_of_error", "EncodingTelemetry::recordSessionComplete()");
            // Each get() is a separate read, so counts logged above and sent here can differ if
            // other threads update them in between.
            eventBuilder
                    .put("successful", String.valueOf(successful))
                    .put("selected_backend", selectedBackend != null ? selectedBackend.name() : "unknown")
                    .put("fallback_backend", fallbackBackend != null ? fallbackBackend.name() : "none")
                    .put("session_duration_ms", String.valueOf(sessionDuration))
                    .put("frame_count", String.valueOf(frameCount.get()))
                    .put("average_encode_time_ms", String.valueOf(avgEncodeTime))
                    .put("total_failures", String.valueOf(totalFailures.get()))
                    .put("total_fallbacks", String.valueOf(totalFallbacks.get()))
                    .put("file_size_bytes", String.valueOf(finalFileSize))
                    .send(successful ? 1 : 2);
        }
    }
}
