package com.uxcam.screenshot.viewocclusion

import android.graphics.Rect
import android.view.View
import com.uxcam.shared.state.TransitionOcclusionRect
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The views the app marked sensitive. They are held weakly, left out of captured frames and,
 * with blockGestures, gestures on them are dropped.
 */
class SensitiveViewRegistry {

    class Entry(view: View, val source: Source, val blockGestures: Boolean) {
        private val reference = WeakReference(view)
        val view: View?
            get() = reference.get()
    }

    private val entries = CopyOnWriteArrayList<Entry>()

    /**
     * Registers a view; registering it again replaces its earlier entry.
     */
    fun add(view: View, source: Source, blockGestures: Boolean) {
        entries.removeAll { it.view == null || it.view === view }
        entries.add(Entry(view, source, blockGestures))
    }

    /**
     * The live entries whose view belongs to the given window.
     */
    fun allOccludedViews(root: ViewRoot): List<Entry> =
        entries.filter { entry -> entry.view?.let { it.rootView === root.view.rootView } == true }

    /**
     * The screen bounds of every registered view now shown, kept for a screen transition.
     */
    fun allTransitionRects(): List<TransitionOcclusionRect> =
        entries.mapNotNull { entry -> entry.view?.takeIf { it.isShown }?.let { TransitionOcclusionRect(screenRect(it)) } }

    /**
     * Drops the entries whose view was collected or is no longer attached to a window.
     */
    fun clearViewInstances() {
        entries.removeAll { entry -> entry.view?.isAttachedToWindow != true }
    }

    companion object {
        fun screenRect(view: View): Rect {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }
    }
}
