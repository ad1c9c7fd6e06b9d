package com.uxcam.internals;

/**
 * Stateless, so the single shared INSTANCE is enough.
 */
public final class ProceedingStatus extends StartStatus {
    public static final ProceedingStatus INSTANCE = new ProceedingStatus();

    @Override
    public String toString() {
        return "Proceeding";
    }
}
