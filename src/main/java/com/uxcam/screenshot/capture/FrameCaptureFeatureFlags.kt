package com.uxcam.screenshot.capture

import java.util.concurrent.ConcurrentHashMap

/**
 * Switches of the frame capture, by name (e.g. "ai_text_occlusion"); all off until set.
 */
object FrameCaptureFeatureFlags {
    private val flags = ConcurrentHashMap<String, Boolean>()

    @JvmStatic
    fun setEnabled(name: String, enabled: Boolean) {
        flags[name] = enabled
    }

    @JvmStatic
    fun isEnabled(name: String): Boolean = flags[name] == true
}
