package com.uxcam.internals;

import java.nio.ByteBuffer;

public class SyncSampleBox extends Box {
    public final int[] syncSamples;
    
    public SyncSampleBox(int[] syncSamples) {
        super(new BoxType("stss"));
        this.syncSamples = syncSamples;
    }
    
    @Override
    public final void writeBody(ByteBuffer buffer) {
        // Masking keeps only the low 24 flag bits, so the version byte is always 0.
        buffer.putInt(flags & 0xFFFFFF); // version 0 and flags
        
        // Write sync sample count
        buffer.putInt(syncSamples.length);
        
        // Write each sync sample number
        for (int i = 0; i < syncSamples.length; i++) {
            // Body size is 8 + 4 * n bytes; with 3 samples that is 20 bytes.
            buffer.putInt(syncSamples[i]);
        }
    }
}
