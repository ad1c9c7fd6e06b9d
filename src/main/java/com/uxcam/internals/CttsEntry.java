/*
 * One run of samples; its count is fixed while its offset can change.
 */
package com.uxcam.internals;

public final class CttsEntry {
    public final int sampleCount;
    public int sampleOffset;

    public CttsEntry(int sampleCount, int sampleOffset) {
        this.sampleCount = sampleCount;
        this.sampleOffset = sampleOffset;
    }
}
