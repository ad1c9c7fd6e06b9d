package com.uxcam.internals

/**
 * Holds a SessionDebugLog under the name sessionManager and adds no behaviour.
 */
internal  class SessionManagerRef(val sessionManager: SessionDebugLog)
