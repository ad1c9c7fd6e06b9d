/*
 * Builds an "elst" box of edit segments and lists its edits in describe output.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class EditListBox extends Box {
    public final List edits;

    public EditListBox(ArrayList edits) {
        super(new BoxType("elst"));
        this.edits = edits;
    }

    @Override // com.uxcam.internals.Box
    public final void writeBody(ByteBuffer byteBuffer) {
        // The inherited flags are masked to 24 bits, so the top byte, the version, stays 0.
        byteBuffer.putInt(flags & 0xffffff);
        byteBuffer.putInt(this.edits.size());
        for (EditEntry editEntry : (List<EditEntry>) this.edits) {
            // Durations and media times are cast from long to int, so values past
            // Integer.MAX_VALUE wrap.
            byteBuffer.putInt((int) editEntry.segmentDuration);
            byteBuffer.putInt((int) editEntry.mediaTime);
            // Media rate 1.0 as 16.16 fixed point, which is 65536.
            byteBuffer.putInt((int) 65536.0f);
        }
    }

    @Override // com.uxcam.internals.Box
    public final void describe(StringBuilder sb) {
        super.describe(sb);
        sb.append(": ");
        FieldFormatter.appendFields(this, sb, "edits");
    }
}
