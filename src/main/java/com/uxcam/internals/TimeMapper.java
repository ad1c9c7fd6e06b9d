/*
 * Maps one long timestamp to another; the conversion rule belongs to each implementation.
 */
package com.uxcam.internals;

public interface TimeMapper {
    long map(long timestamp);
}
