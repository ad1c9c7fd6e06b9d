package com.uxcam.internals

/** Formats debug log lines. */
class DebugLogFormatter
