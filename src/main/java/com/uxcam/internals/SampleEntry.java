/*
 * Immutable run of sampleCount consecutive samples that each last sampleDelta time units.
 */
package com.uxcam.internals;

public final class SampleEntry {
    public final int sampleCount;
    public final int sampleDelta;
    
    public SampleEntry(int sampleCount, int sampleDelta) {
        this.sampleCount = sampleCount;
        this.sampleDelta = sampleDelta;
    }
}
