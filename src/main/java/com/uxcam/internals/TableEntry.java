package com.uxcam.internals;

/**
 * One row of a sample-to-chunk table: first chunk, samples per chunk, sample description index.
 */
public final class TableEntry {
    public final long first;
    public final int second;
    public final int third;

    public TableEntry(long first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
