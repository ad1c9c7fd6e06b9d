package com.uxcam.screenaction

import com.uxcam.screenaction.models.ScreenAction

/**
 * Receives the element a gesture touched, or null when none was found.
 */
fun interface OnScreenActionResult {
    fun result(screenAction: ScreenAction?)
}
