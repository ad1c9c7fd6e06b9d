package com.uxcam.internals;

/**
 * Parameter set entries read by {@link SpsInfo#parseRefPicSet}: a count, then per entry two
 * values and a flag.
 */
public final class RefPicSet {
    public int count;
    public int[] firstValues;
    public int[] secondValues;
    public boolean[] flags;
}
