package com.uxcam.internals;

import java.nio.ByteBuffer;

/**
 * A full box holding a width and a height as 16.16 fixed-point numbers.
 */
public class SizedBox extends Box {
    public final int width;
    public final int height;

    public SizedBox(BoxType type, int width, int height) {
        super(type);
        this.width = width;
        this.height = height;
    }

    @Override
    public void writeBody(ByteBuffer dst) {
        dst.putInt(flags & 0xFFFFFF);
        dst.putInt(width << 16);
        dst.putInt(height << 16);
    }
}
