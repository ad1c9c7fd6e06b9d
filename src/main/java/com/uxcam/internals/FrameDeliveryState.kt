package com.uxcam.internals

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The counters are atomics so several threads can update them. frameStepNs stays fixed.
 */
class FrameDeliveryState(
    val framesRemaining: AtomicInteger,
    val nextTimestampNs: AtomicLong,
    val frameStepNs: Long,
    val sink: FrameSink?,
    val recordingTimeMapper: RecordingTimeMapper?,
)
