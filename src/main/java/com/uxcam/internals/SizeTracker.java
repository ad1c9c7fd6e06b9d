/*
 * Converts a byte count to kilobytes at 1024 bytes each, e.g. 2048 bytes gives 2.0.
 */
package com.uxcam.internals;

import com.uxcam.datamodel.SizeInfo;

public final class SizeTracker {
    public final SizeInfo stats = new SizeInfo();

    public final void setSizeKb(long sizeBytes) {
        stats.sizeKb = (double) sizeBytes / 1024.0;
    }
}
