package com.uxcam.internals;

import java.util.Arrays;

/**
 * A growable list of ints; array holds size used entries.
 */
public final class IntList {
    public int[] array = new int[64];
    public int size;

    public void add(int value) {
        if (size == array.length) {
            array = Arrays.copyOf(array, size * 2);
        }
        array[size++] = value;
    }

    public int[] toArray() {
        return Arrays.copyOf(array, size);
    }
}
