package com.uxcam.internals

/** Coroutine body that fetches a frame from a [FrameProducer]. */
internal class FrameFetchLambda(private val frameSource: FrameProducer) {
    /**
     * Uses peek, while the scheduler's cycle calls nextFrame.
     */
    fun invoke(): FramePacket? = frameSource.peek()
}
