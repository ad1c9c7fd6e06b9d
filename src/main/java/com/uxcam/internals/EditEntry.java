/*
 * One edit segment; the constructor takes the fixed duration first, then the mutable media time.
 */
package com.uxcam.internals;

public final class EditEntry {
    public long mediaTime;
    public final long segmentDuration;

    public EditEntry(long segmentDuration, long mediaTime) {
        this.segmentDuration = segmentDuration;
        this.mediaTime = mediaTime;
    }
}
