package com.uxcam.internals

/**
 * Holds a FrameCaptor under the name sessionManager and adds no behaviour.
 */
internal  class SessionManagerRef(val sessionManager: FrameCaptor)
