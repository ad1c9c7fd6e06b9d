package com.uxcam.screenshot.model

/**
 * An occlusion rule the app passes in its configuration: the screens it covers (all screens when
 * empty) are hidden whole in the recording, and with [isWithoutGesture] their gestures are not
 * recorded either.
 */
open class UXCamOcclusion @JvmOverloads constructor(
    val screens: List<String> = emptyList(),
    val isWithoutGesture: Boolean = false
) {
    fun appliesTo(screenName: String): Boolean = screens.isEmpty() || screens.contains(screenName)
}
