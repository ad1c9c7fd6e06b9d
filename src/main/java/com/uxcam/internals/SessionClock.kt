/*
 * Measures session time with paused spans excluded, using volatile fields that other code sets to
 * start, pause and resume the clock. pauseStartMs above zero means a pause is in progress, and
 * pausedDurationMs holds the pauses that have already ended. Results are clamped to zero, and both
 * methods return 0 before start.
 */
package com.uxcam.internals

internal class SessionClock {

    @Volatile
    var startRealtimeMs: Long = 0L

    @Volatile
    var startMonotonicMs: Long = 0L

    @Volatile
    var started: Boolean = false

    @Volatile
    var pauseStartMs: Long = 0L

    @Volatile
    var pausedDurationMs: Long = 0L

    /**
     * Supplies the current elapsed realtime in milliseconds.
     */
    val realtimeProvider: () -> Long = ElapsedRealtimeProvider

    /**
     * Supplies the current elapsed realtime in nanoseconds.
     */
    val monotonicProvider: () -> Long = MonotonicClockProvider

    fun getElapsedMillis(): Long {
        val startMs = startRealtimeMs
        if (!started) return 0L
        val now = realtimeProvider()
        val elapsed = now - startMs
        // Example: start at 1000, now at 11000, 2000 ms already paused and a pause begun at 9000
        // gives 10000 - 2000 - 2000 = 6000 ms.
        val currentPause = if (pauseStartMs > 0) (now - pauseStartMs).coerceAtLeast(0L) else 0L
        return (elapsed - pausedDurationMs - currentPause).coerceAtLeast(0L)
    }

    fun getElapsedMillisSince(monotonicNanos: Long): Long {
        val startMonoMs = startMonotonicMs
        if (!started || startMonoMs == 0L) {
            return getElapsedMillis()
        }
        // startMonotonicMs is subtracted before dividing by 1000000, so it must be in the same
        // unit as monotonicNanos.
        val elapsedMonoMs = (monotonicNanos - startMonoMs) / 1_000_000L
        val now = realtimeProvider()
        val currentPause = if (pauseStartMs > 0) (now - pauseStartMs).coerceAtLeast(0L) else 0L
        return (elapsedMonoMs - pausedDurationMs - currentPause).coerceAtLeast(0L)
    }
}
