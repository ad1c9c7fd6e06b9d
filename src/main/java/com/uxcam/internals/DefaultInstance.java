package com.uxcam.internals;

/**
 * Shared singleton; use INSTANCE rather than creating new instances.
 */
public final class DefaultInstance extends BaseMarker {
    public static final DefaultInstance INSTANCE = new DefaultInstance();
}
