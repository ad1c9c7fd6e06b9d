/*
 * Box that serializes an int array as a counted list after a flags word.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

public final class IntListBox extends Box {

    public IntListBox(int[] iArr) {
        super(new BoxType(""));
        this.entries = iArr;
    }

    public final int[] entries;

    @Override
    public final void writeBody(ByteBuffer byteBuffer) {
        // Only the low 24 bits of flags are kept, so the top byte of this int is always zero.
        byteBuffer.putInt(this.flags & 0xFFFFFF);
        byteBuffer.putInt(0);
        // The entry count comes before the entries, so a reader knows how many ints follow.
        byteBuffer.putInt(this.entries.length);
        for (int i : this.entries) {
            byteBuffer.putInt(i);
        }
    }

}
