/*
 * Supplies nanoseconds since boot, including deep sleep, as a plain function value.
 */
package com.uxcam.internals

import android.os.SystemClock

internal object MonotonicClockProvider : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}
