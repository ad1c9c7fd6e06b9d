package com.uxcam.internals;

/**
 * Mutable flag that starts as false.
 */
public final class FlagHolder2 {
    public boolean enabled = false;
}
