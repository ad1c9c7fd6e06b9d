package com.uxcam.internals

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The counters are atomics so several threads can update them. startTimestampNs stays fixed.
 */
class FrameDeliveryState(
    val framesRemaining: AtomicInteger,
    val nextTimestampNs: AtomicLong,
    val startTimestampNs: Long,
    val sink: FrameSink?,
    val onComplete: FrameDeliveryCallback?,
)
