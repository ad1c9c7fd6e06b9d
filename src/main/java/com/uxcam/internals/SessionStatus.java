package com.uxcam.internals;

/**
 * Names are stored in manifests, so renaming a constant makes old manifests fall back to
 * WAITING_FOR_DATA.
 */
public enum SessionStatus {
    WAITING_FOR_DATA,
    WAITING_FOR_VIDEO,  // waiting for video to complete
    READY,              // both data and video are available
    SCHEDULED,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
