package com.uxcam.screenaction

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.uxcam.screenaction.models.GestureData
import com.uxcam.screenaction.models.ScreenAction
import com.uxcam.screenaction.models.UXCamOccludeView
import com.uxcam.screenaction.models.UXCamView
import com.uxcam.screenaction.models.ViewRootData

/**
 * Finds the native view under a gesture and describes it as a [ScreenAction].
 */
class ScreenActionProvider {

    /**
     * The windows are searched from the topmost down; in the first one under the gesture the
     * deepest shown view there is found, and its nearest clickable ancestor (or itself) is the
     * touched element. When no window holds the point, [uxCamView] is used if it does. A view
     * inside an occluded view or a hidden composable is named without its text. The callback
     * gets null when nothing is under the gesture.
     */
    fun getScreenAction(
        time: Float,
        uxCamView: UXCamView?,
        occludedViews: List<UXCamOccludeView>,
        gestureData: GestureData,
        viewRoots: List<ViewRootData?>,
        composablesToHide: List<Rect>,
        callback: (ScreenAction?) -> Unit
    ) {
        val x = gestureData.rawX
        val y = gestureData.rawY
        var target: View? = null
        for (root in viewRoots.asReversed()) {
            val rootView = root?.view ?: continue
            if (root.rect != null && !root.rect.contains(x, y)) continue
            val deepest = findDeepest(rootView, x, y) ?: continue
            target = clickableAncestor(deepest, rootView) ?: deepest
            break
        }
        if (target == null) {
            target = uxCamView?.view?.get()?.takeIf { uxCamView?.rect?.contains(x, y) == true }
        }
        if (target == null) {
            callback(null)
            return
        }
        val rect = screenRect(target)
        val hidden = occludedViews.any { isInside(target, it.view.get()) } ||
            composablesToHide.any { it.contains(x, y) }
        callback(ScreenAction(nameOf(target, hidden), rect, UXCamView(target, rect), identifierOf(target)))
    }

    private fun findDeepest(view: View, x: Int, y: Int): View? {
        if (!view.isShown || !screenRect(view).contains(x, y)) return null
        if (view is ViewGroup) {
            // Later children are drawn on top, so they are searched first.
            for (i in view.childCount - 1 downTo 0) {
                findDeepest(view.getChildAt(i), x, y)?.let { return it }
            }
        }
        return view
    }

    private fun clickableAncestor(view: View, root: View): View? {
        var current: View? = view
        while (current != null) {
            if (current.isClickable || current.isLongClickable) return current
            if (current === root) return null
            current = current.parent as? View
        }
        return null
    }

    private fun isInside(view: View, container: View?): Boolean {
        if (container == null) return false
        var current: View? = view
        while (current != null) {
            if (current === container) return true
            current = current.parent as? View
        }
        return false
    }

    private fun nameOf(view: View, hidden: Boolean): String {
        if (!hidden) {
            view.contentDescription?.takeIf { it.isNotBlank() }?.let { return it.toString() }
            if (view is TextView && !view.text.isNullOrBlank()) return view.text.toString()
        }
        return entryName(view) ?: view.javaClass.simpleName
    }

    /**
     * The class name with the view's id name, or with its child-index path from the window's
     * root when it has no id.
     */
    private fun identifierOf(view: View): String {
        entryName(view)?.let { return view.javaClass.name + "#" + it }
        val path = StringBuilder()
        var current = view
        var parent = current.parent
        while (parent is ViewGroup) {
            path.insert(0, "/" + parent.indexOfChild(current))
            current = parent
            parent = current.parent
        }
        return view.javaClass.name + path
    }

    private fun entryName(view: View): String? {
        if (view.id == View.NO_ID) return null
        return try {
            view.resources.getResourceEntryName(view.id)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        fun screenRect(view: View): Rect {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }
    }
}
