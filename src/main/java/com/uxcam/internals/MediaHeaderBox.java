/*
 * Serializes an MP4 media header box ("mdhd") as fixed 32-bit fields: version and flags, creation
 * and modification times converted by Mp4Time, timescale, duration, then two zero 16-bit fields.
 * describe appends a named-field summary after the box header.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

/* description
 * this is a media header box
 * defined in mpeg4 part 12 (iso/ iec 14496-12)
 */
public final class MediaHeaderBox extends Box {
    public final long creationTime;
    public final long modificationTime;
    // units per second
    public final int timescale;
    public final long duration;

    public MediaHeaderBox(int timescale, long duration, long creationTime, long modificationTime) {
        super(new BoxType("mdhd"));
        this.creationTime = creationTime;
        this.modificationTime = modificationTime;
        this.timescale = timescale;
        this.duration = duration;
    }

    @Override
    public void writeBody(ByteBuffer dst) {
        // Masking keeps flags to 24 bits, so the top byte, the version, is always 0, which selects
        // the 32-bit time and duration layout.
        dst.putInt(flags & 0xffffff);
        dst.putInt(Mp4Time.toSeconds(creationTime));
        dst.putInt(Mp4Time.toSeconds(modificationTime));
        dst.putInt(timescale);
        // The cast keeps only the low 32 bits of duration, matching the version-0 layout.
        dst.putInt((int) duration);
        // Zeros fill the last two 16-bit fields, which describe labels language and quality.
        dst.putShort((short) 0);
        dst.putShort((short) 0);
    }

    @Override
    public void describe(StringBuilder dst) {
        super.describe(dst);
        dst.append(": ");
        FieldFormatter.appendFields(this, dst,
                "created",
                "modified",
                "timescale",
                "duration",
                "language",
                "quality");
    }
}
