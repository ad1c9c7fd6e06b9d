package com.uxcam.internals

/**
 * One frame-timing record: measured time on the session clock, the time expected at the fixed
 * frame duration, and their difference (expected minus measured), all in milliseconds.
 */
internal data class FrameRecord(
    val timeOnFrameAbs: Long,
    val timeOnFrameEffective: Long,
    val delta: Long
)
