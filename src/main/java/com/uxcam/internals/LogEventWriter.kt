package com.uxcam.internals

/** Writes debug log events into the shared [LogEventQueue]. */
class LogEventWriter(val queue: LogEventQueue)
