package com.uxcam.internals

/** The debug log's event queue, shared by the manager and its writer. */
class LogEventQueue
