package com.uxcam.internals

/** Reads the debug log that the [SessionDebugLog] keeps for the session. */
class DebugLogReader(val captor: SessionDebugLog)
