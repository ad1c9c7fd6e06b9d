package com.uxcam.internals;

import java.util.Arrays;

/**
 * Maps small non-negative int keys to ints through an array indexed by key; values grows to fit
 * the largest key put.
 */
public final class IntMap {
    public int[] values = new int[0];

    public void put(int key, int value) {
        if (key >= values.length) {
            values = Arrays.copyOf(values, Math.max(key + 1, values.length * 2));
        }
        values[key] = value;
    }
}
