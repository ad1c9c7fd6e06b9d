package com.uxcam.internals;

/**
 * Final class with no members; it serves only as a type.
 */
public final class EmptyMarker {
}
