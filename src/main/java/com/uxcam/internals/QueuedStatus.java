package com.uxcam.internals;

/**
 * Stateless, so the single shared INSTANCE is enough.
 */
public final class QueuedStatus extends StartStatus {
    public static final QueuedStatus INSTANCE = new QueuedStatus();

    @Override
    public String toString() {
        return "Queued";
    }
}
