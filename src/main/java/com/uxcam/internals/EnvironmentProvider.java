package com.uxcam.internals;

/**
 * Declares no members; EnvironmentDetector implements it.
 */
public interface EnvironmentProvider {
}
