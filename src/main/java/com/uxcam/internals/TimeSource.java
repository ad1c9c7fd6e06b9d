/*
 * Single-method supplier of a long timestamp; the units and the clock are left to each
 * implementation.
 */
package com.uxcam.internals;

public interface TimeSource {
    long getTimestamp();
}
