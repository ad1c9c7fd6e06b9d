package com.uxcam.internals;

/**
 * Contract for an entry that exposes an integer type and a string value.
 */
public interface TypedEntry {
    int getType();

    String getValue();
}
