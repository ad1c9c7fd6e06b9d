/*
 * Frame source contract: nextFrame takes a coroutine Continuation; push, flush and peek handle
 * FramePacket values.
 */
package com.uxcam.internals;

import kotlin.coroutines.Continuation;

public interface FrameProducer {
    Object nextFrame(Continuation frame);

    void push(FramePacket frame);

    void flush();

    FramePacket peek();
}
