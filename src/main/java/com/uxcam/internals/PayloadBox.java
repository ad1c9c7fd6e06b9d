/*
 * Streamer that holds a payload buffer given with its box type and copies that buffer into the
 * output each time writeBody runs.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

/**
 * Writes a fixed payload buffer.
 */
public final class PayloadBox extends BaseStreamer {

    public final ByteBuffer buffer;

    public PayloadBox(BoxType boxType, ByteBuffer buffer) {
        super(boxType);
        this.buffer = buffer;
    }

    @Override
    public void writeBody(ByteBuffer out) {
        ByteBufferCopy.copy(out, buffer);
    }
}
