/*
 * Writes an smhd box body: flags masked to 24 bits in a four-byte word, then two zero shorts.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

public final class SoundMediaHeaderBox extends Box {
    public SoundMediaHeaderBox() {
        super(new BoxType("smhd"));
    }

    @Override
    public final void writeBody(ByteBuffer dataOutput) {
        dataOutput.putInt(this.flags & 16777215);
        dataOutput.putShort((short)0);
        dataOutput.putShort((short)0);
    }
}
