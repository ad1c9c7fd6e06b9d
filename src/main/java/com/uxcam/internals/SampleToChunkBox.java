/*
 * Writes an stsc table body: the full-box word, an entry count, then three ints per entry, with
 * first narrowed from long.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

public final class SampleToChunkBox extends Box {

    public SampleToChunkBox(TableEntry[] tableEntryArr) {
        super(new BoxType("stsc"));
        this.entries = tableEntryArr;
    }

    public final TableEntry[] entries;

    @Override
    public final void writeBody(ByteBuffer byteBuffer) {
        // Version byte 0 plus the low 24 flag bits.
        byteBuffer.putInt(this.flags & 0xFFFFFF);
        byteBuffer.putInt(this.entries.length);
        for (TableEntry tableEntry : this.entries) {
            byteBuffer.putInt((int) tableEntry.first);
            byteBuffer.putInt(tableEntry.second);
            byteBuffer.putInt(tableEntry.third);
        }
    }

}
