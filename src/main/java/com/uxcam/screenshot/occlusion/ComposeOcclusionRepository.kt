package com.uxcam.screenshot.occlusion

import android.graphics.Rect
import java.util.concurrent.ConcurrentHashMap

/**
 * The screen bounds of the composables marked sensitive on the current screen, by element key.
 */
class ComposeOcclusionRepository {
    private val rects = ConcurrentHashMap<Any, Rect>()

    /**
     * Records (or moves) a sensitive composable's bounds.
     */
    fun update(key: Any, rect: Rect) {
        rects[key] = Rect(rect)
    }

    fun getComposablesToHide(): List<Rect> = rects.values.map { Rect(it) }

    fun allTransitionRects(): List<Rect> = getComposablesToHide()

    fun clear() {
        rects.clear()
    }
}
