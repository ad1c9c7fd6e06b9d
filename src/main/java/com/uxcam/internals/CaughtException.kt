package com.uxcam.internals

import java.util.ArrayList

/**
 * Exception summary holding a name, a reason and the call stack as strings.
 */
data class CaughtException(
    val name: String, val reason: String, val callStack: ArrayList<String>,
)
