package com.uxcam.internals

/**
 * Receives the capture timestamp of each black frame sent for a pending delivery request.
 */
fun interface FrameSink {
    fun onTimestamp(timestamp: Long)
}
