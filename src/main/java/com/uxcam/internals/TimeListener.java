/*
 * Callback receiving a single long timestamp per call, with no return value.
 */
package com.uxcam.internals;

public interface TimeListener {
    void onTimestamp(long timestamp);
}
