package com.uxcam.internals;

/**
 * Holds long values and the number of them in use.
 */
public final class TimestampBuffer {

    /**
     * size counts the leading slots of timestamps in use. The capacity starts at 128.
     */
    public int size;
    public long[] timestamps = new long[128];
}
