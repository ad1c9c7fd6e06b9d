/*
 * Writes an MP4 stts box body: a version-and-flags word, the entry count, then each entry's sample
 * count and delta as 32-bit integers.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

public final class TimeToSampleBox extends Box {
    public final SampleEntry[] entries;

    public TimeToSampleBox(SampleEntry[] entries) {
        super(new BoxType("stts"));
        this.entries = entries;
    }

    @Override
    public void writeBody(ByteBuffer buffer) {
        // Masking keeps the low 24 flag bits, so the top byte, the version, is written as 0.
        buffer.putInt(flags & 0xFFFFFF);// version 0 and flags
        
        
        // Write entry count
        buffer.putInt(entries.length);
        
        // Write each entry
        for (SampleEntry entry : entries) {
            // Example: an entry of 30 samples with delta 1000 writes 30, then 1000.
            buffer.putInt(entry.sampleCount);
            buffer.putInt(entry.sampleDelta);
        }
    }
}
