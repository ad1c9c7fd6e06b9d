package com.uxcam.internals;

/**
 * One step of a data-class hash: the accumulated hash plus the value's hash, times the multiplier
 * (PendingCounts).
 */
public final class HashCodeHelper {
    private HashCodeHelper() {
    }

    public static int combine(int value, int accumulated, int multiplier) {
        return (accumulated + Integer.hashCode(value)) * multiplier;
    }
}
