package com.uxcam.internals;

/**
 * Marker interface with no members.
 */
public interface Marker {
}
