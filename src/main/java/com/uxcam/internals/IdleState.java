/*
 * A RecorderState whose toString returns "Idle", with a shared static INSTANCE.
 */
package com.uxcam.internals;

public final class IdleState extends RecorderState {
    public static final IdleState INSTANCE = new IdleState();
    @Override public final String toString() { return "Idle"; }
}
