package com.uxcam.internals

/**
 * Debug-log levels. A lower [value] is more restrictive: ERROR is 1 and DEBUG, the settings'
 * default, is 4.
 */
enum class LogLevel(val value: Int) {
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4)
}
