/*
 * Contract that supplies a time value as a long through getTime.
 */
package com.uxcam.internals;

public interface TimeoutSource {
    long getTime();
}
