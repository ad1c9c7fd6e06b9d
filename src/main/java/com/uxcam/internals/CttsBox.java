/*
 * Serializes a "ctts" box: a version/flags word, the entry count, then each entry's sample count
 * and offset as 32-bit ints.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

public final class CttsBox extends Box {
    public final CttsEntry[] entries;

    public CttsBox(CttsEntry[] entries) {
        super(new BoxType("ctts"));
        this.entries = entries;
    }

    @Override // com.uxcam.internals.Box
    public final void writeBody(ByteBuffer byteBuffer) {
        // Masking keeps the top byte, the version, at 0.
        byteBuffer.putInt(flags & 0xffffff);
        byteBuffer.putInt(this.entries.length);
        for (int i = 0; i < this.entries.length; i++) {
            byteBuffer.putInt(this.entries[i].sampleCount);
            byteBuffer.putInt(this.entries[i].sampleOffset);
        }
    }
}
