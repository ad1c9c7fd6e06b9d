package com.uxcam.internals;

import java.nio.ByteBuffer;

/**
 * An MP4 box: a 32-bit size and a four-character type, then the body that each subclass writes
 * in {@link #writeBody(ByteBuffer)}.
 */
public abstract class BaseStreamer {
    public final BoxType type;

    public BaseStreamer(BoxType type) {
        this.type = type;
    }

    /**
     * Writes the whole box at the buffer's position; the size is filled in once the body is
     * written.
     */
    public void write(ByteBuffer dst) {
        int start = dst.position();
        dst.putInt(0);
        dst.put(TextCodec.encode(type.fourcc));
        writeBody(dst);
        dst.putInt(start, dst.position() - start);
    }

    public abstract void writeBody(ByteBuffer dst);

    public void describe(StringBuilder dst) {
        dst.append('"').append(type).append('"');
    }
}
