/*
 * Holds an exception's class name, message and stack trace lines as plain values.
 */
package com.uxcam.internals

data class CaughtException(
    val className: String, val message: String, val stackTrace: List<String>,
)
