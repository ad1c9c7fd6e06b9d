package com.uxcam.screenaction.tracker

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.uxcam.screenaction.models.GestureData
import com.uxcam.screenaction.models.ScreenAction
import com.uxcam.screenaction.models.ViewRootData

/**
 * Finds the Jetpack Compose element under a gesture through the semantics tree of the Compose
 * views in a window.
 */
object ComposeTrackerInvoker {

    /**
     * Calls back only when a composable under the gesture is found: the deepest one that is
     * clickable or carries a test tag, content description or text. With a dialog on top, the
     * given root is the dialog's window.
     */
    @JvmStatic
    fun getScreenActionOnGesture(
        screenTag: String,
        root: ViewRootData,
        gestureData: GestureData,
        hasDialog: Boolean,
        callback: (ScreenAction?) -> Unit
    ) {
        val rootView = root.view ?: return
        val windowRect = root.rect ?: Rect()
        try {
            val composeRoot = findComposeRoot(rootView) ?: return
            val x = (gestureData.rawX - windowRect.left).toFloat()
            val y = (gestureData.rawY - windowRect.top).toFloat()
            val node = findNode(composeRoot.semanticsOwner.rootSemanticsNode, Offset(x, y)) ?: return
            val bounds = node.boundsInWindow
            val rect = Rect(
                bounds.left.toInt() + windowRect.left, bounds.top.toInt() + windowRect.top,
                bounds.right.toInt() + windowRect.left, bounds.bottom.toInt() + windowRect.top
            )
            val name = labelOf(node) ?: "Composable"
            val window = if (hasDialog) "dialog" else "window"
            callback(ScreenAction(name, rect, null, "$screenTag/$window/compose:${node.id}"))
        } catch (e: Throwable) {
            // Compose is absent or its tree changed during the lookup: no composable is reported
        }
    }

    private fun findComposeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findComposeRoot(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    private fun findNode(node: SemanticsNode, point: Offset): SemanticsNode? {
        if (!node.boundsInWindow.contains(point)) return null
        for (child in node.children.asReversed()) {
            findNode(child, point)?.let { return it }
        }
        val clickable = node.config.contains(SemanticsActions.OnClick)
        return node.takeIf { clickable || labelOf(it) != null }
    }

    private fun labelOf(node: SemanticsNode): String? {
        val config = node.config
        config.getOrNull(SemanticsProperties.TestTag)?.let { return it }
        config.getOrNull(SemanticsProperties.ContentDescription)?.takeIf { it.isNotEmpty() }?.let { return it.joinToString(" ") }
        config.getOrNull(SemanticsProperties.Text)?.takeIf { it.isNotEmpty() }?.let { return it.joinToString(" ") { text -> text.text } }
        return null
    }
}
