package com.uxcam.internals;

/**
 * Marker interface that declares no methods.
 */
public interface Marker3 {
}
