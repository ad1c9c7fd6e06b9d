package com.uxcam.internals;

/**
 * Process-wide static boolean; it is not volatile and starts false.
 */
public abstract class FlagHolder {
    public static boolean enabled;
}
