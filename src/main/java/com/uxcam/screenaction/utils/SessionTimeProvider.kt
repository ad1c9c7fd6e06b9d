package com.uxcam.screenaction.utils

/**
 * The running session's clock as seen by the screen-action module.
 */
interface SessionTimeProvider {
    fun getSessionTimeSeconds(): Float

    fun hasStarted(): Boolean
}
