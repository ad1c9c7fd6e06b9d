/*
 * Recorder state holding the error code and optional message of a failure.
 */
package com.uxcam.internals

internal data class Failed(val reason: ErrorCode, val message: String? = null) : RecorderState()
