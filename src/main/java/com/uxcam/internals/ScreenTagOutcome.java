package com.uxcam.internals;

/**
 * Declares no members; it serves only as a common type.
 * The outcome of a screen tag request (FocusCoordinator.tagScreen): SuccessOutcome or
 * SkippedOutcome.
 */
public abstract class ScreenTagOutcome {
}
