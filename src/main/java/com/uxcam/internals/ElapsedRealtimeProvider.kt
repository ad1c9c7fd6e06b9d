/*
 * Supplies milliseconds since boot, including deep sleep, as a plain function value.
 */
package com.uxcam.internals

import android.os.SystemClock

internal object ElapsedRealtimeProvider : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
