package com.uxcam.internals;

public final class ColorMath {
    /**
     * Limits a colour sample to 0..255.
     */
    public static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
