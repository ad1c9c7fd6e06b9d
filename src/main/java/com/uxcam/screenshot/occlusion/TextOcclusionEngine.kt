package com.uxcam.screenshot.occlusion

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Hides text in captured frames: every shown text view of the given windows is painted over.
 */
class TextOcclusionEngine {
    @Volatile
    var isInitialized = false
        private set

    fun initialize(context: Context?) {
        isInitialized = true
    }

    /**
     * Paints over the text views under [roots], with the canvas origin at the screen's origin.
     */
    fun occludeText(canvas: Canvas, roots: List<View>, paint: Paint) {
        for (root in roots) paintText(canvas, root, paint)
    }

    private fun paintText(canvas: Canvas, view: View, paint: Paint) {
        if (!view.isShown) return
        if (view is TextView && !view.text.isNullOrEmpty()) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            canvas.drawRect(Rect(location[0], location[1], location[0] + view.width, location[1] + view.height), paint)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) paintText(canvas, view.getChildAt(i), paint)
        }
    }
}
