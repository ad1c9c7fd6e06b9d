package com.uxcam.screenshot.occlusion

import com.uxcam.screenshot.model.UXCamOcclusion
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The occlusion rules in force, as the app's configuration gave them.
 */
class OcclusionRulesRepository {
    private val rules = CopyOnWriteArrayList<UXCamOcclusion>()

    /**
     * Adds a rule from the app's configuration; anything that is not a [UXCamOcclusion] is
     * ignored, and the same rule object is held once.
     */
    fun applyFromSdk(occlusion: Any?) {
        if (occlusion is UXCamOcclusion) rules.addIfAbsent(occlusion)
    }

    /**
     * The first rule covering the screen, or null.
     */
    fun getFullScreenOcclusion(screenName: String?): UXCamOcclusion? =
        rules.firstOrNull { it.appliesTo(screenName ?: "") }

    fun hasFullScreenOcclusion(screenName: String?): Boolean = getFullScreenOcclusion(screenName) != null
}
