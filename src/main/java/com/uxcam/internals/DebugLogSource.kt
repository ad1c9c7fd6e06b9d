package com.uxcam.internals

/** The debug log as a source to send, read through a [DebugLogReader]. */
class DebugLogSource(val reader: DebugLogReader)
