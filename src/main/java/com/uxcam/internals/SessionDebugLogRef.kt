package com.uxcam.internals

/**
 * Holds a SessionDebugLog and adds no behaviour.
 */
internal  class SessionDebugLogRef(val sessionDebugLog: SessionDebugLog)
