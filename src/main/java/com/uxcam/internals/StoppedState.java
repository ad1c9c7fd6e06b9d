/*
 * A RecorderState whose toString returns "Stopped", with a shared static INSTANCE.
 */
package com.uxcam.internals;

public final class StoppedState extends RecorderState {
    public static final StoppedState INSTANCE = new StoppedState();
    @Override public final String toString() { return "Stopped"; }
}
