package com.uxcam.internals;

/**
 * Where a frame packet is in the capture pipeline.
 */
public enum FrameState {
    CAPTURED,
    READY_FOR_OCCLUSION,
    READY_FOR_ENCODING
}
