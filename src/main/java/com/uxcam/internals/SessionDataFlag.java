package com.uxcam.internals;

/**
 * Mutable flag that starts as false.
 * ServiceHandler turns it on when a session's context is set and off when the session stops;
 * fragment tracking runs only while it is on.
 */
public final class SessionDataFlag {
    public boolean enabled = false;
}
