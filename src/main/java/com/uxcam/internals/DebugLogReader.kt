package com.uxcam.internals

/** Reads the debug log that the [FrameCaptor] keeps for the session. */
class DebugLogReader(val captor: FrameCaptor)
