/*
 * Immutable width and height pair used as a hash key; equality compares both dimensions.
 */
package com.uxcam.internals;

public final class SizeKey {

    public final int width;

    public final int height;

    public SizeKey(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SizeKey sizeKey = (SizeKey) o;

        if (height != sizeKey.height) return false;
        return width == sizeKey.width;
    }

    @Override
    public int hashCode() {
        // Example: width 2, height 3 gives 31 + 3 = 34, then 31 * 34 + 2 = 1056.
        int result = 31 + height;
        result = 31 * result + width;
        return result;
    }
}
