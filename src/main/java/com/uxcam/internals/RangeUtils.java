/*
 * Half-open range test: true when d is at least f and strictly less than f2.
 */
package com.uxcam.internals;

public abstract class RangeUtils {
    public static boolean inRange(double d, float f, float f2) {
        return d >= ((double) f) && d < ((double) f2);
    }
}
