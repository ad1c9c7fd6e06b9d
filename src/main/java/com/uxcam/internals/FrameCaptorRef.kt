package com.uxcam.internals

/**
 * Holds a FrameCaptor and adds no behaviour.
 */
internal  class FrameCaptorRef(val frameCaptor: SessionDebugLog)
