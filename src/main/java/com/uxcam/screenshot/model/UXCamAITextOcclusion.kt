package com.uxcam.screenshot.model

/**
 * A rule that hides the text shown on its screens (all screens when empty) instead of the whole
 * screen.
 */
class UXCamAITextOcclusion @JvmOverloads constructor(
    screens: List<String> = emptyList()
) : UXCamOcclusion(screens, false)
