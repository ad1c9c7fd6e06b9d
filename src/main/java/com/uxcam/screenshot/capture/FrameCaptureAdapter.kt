package com.uxcam.screenshot.capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import com.uxcam.screenshot.viewocclusion.ViewRoot
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Draws the windows of an activity into a screen-sized bitmap and paints over what must not be
 * recorded: the whole screen when a rule covers it or the capture is told to occlude it, secure
 * windows when FLAG_SECURE is honoured, text under a text-occlusion rule, the views and composables
 * marked sensitive and, until the new screen is stable, the bounds carried over from the previous
 * screen. Views are drawn on the main thread.
 */
class FrameCaptureAdapter(
    private val pool: ResourcePoolManager,
    private val screenshotModule: ScreenshotModule
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val occlusionPaint = Paint().apply { color = Color.BLACK; style = Paint.Style.FILL }
    private val returnToPool: (Bitmap) -> Unit = { pool.recycle(it) }

    /**
     * Returns the bitmap (null when nothing could be drawn), how it was captured and the hook that
     * takes the bitmap back.
     */
    suspend fun captureFrame(
        activity: Activity,
        viewRoots: List<ViewRootData?>,
        width: Int,
        height: Int,
        primaryScreenName: String?,
        screenName: String?,
        previousScreenName: String?,
        contextId: Long?,
        hasStableFrom: Boolean
    ): Triple<Bitmap?, String?, ((Bitmap) -> Unit)?> = suspendCancellableCoroutine { continuation ->
        captureFrameAsync(
            activity, viewRoots, width, height, primaryScreenName, screenName, previousScreenName, contextId, hasStableFrom
        ) { bitmap, method, release ->
            if (continuation.isActive) {
                continuation.resume(Triple(bitmap, method, release))
            } else if (bitmap != null) {
                // The caller stopped waiting, so the bitmap goes straight back.
                bitmap.releaseToPoolOrRecycle(release)
            }
        }
    }

    /**
     * Captures on the main thread (at once when called there) and hands the result to callback.
     */
    fun captureFrameAsync(
        activity: Activity,
        viewRoots: List<ViewRootData?>,
        width: Int,
        height: Int,
        primaryScreenName: String?,
        screenName: String?,
        previousScreenName: String?,
        contextId: Long?,
        hasStableFrom: Boolean,
        callback: (Bitmap?, String?, ((Bitmap) -> Unit)?) -> Unit
    ) {
        val task = Runnable {
            val bitmap = try {
                draw(activity, viewRoots, width, height, primaryScreenName, screenName, previousScreenName, hasStableFrom)
            } catch (e: Throwable) {
                null
            }
            if (bitmap == null) callback(null, null, null) else callback(bitmap, CAPTURE_METHOD, returnToPool)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else mainHandler.post(task)
    }

    private fun draw(
        activity: Activity,
        viewRoots: List<ViewRootData?>,
        width: Int,
        height: Int,
        primaryScreenName: String?,
        screenName: String?,
        previousScreenName: String?,
        hasStableFrom: Boolean
    ): Bitmap? {
        if (width <= 0 || height <= 0 || activity.isFinishing) return null
        val roots = viewRoots.filterNotNull().filter { it.view != null }.ifEmpty {
            val decorView = activity.window?.peekDecorView() ?: return null
            listOf(ViewRootData(decorView, SensitiveViewRegistry.screenRect(decorView), activity.window.attributes))
        }
        val state = screenshotModule.screenshotStateHolder
        val bitmap = pool.obtain(width, height)
        bitmap.eraseColor(Color.BLACK)
        val canvas = Canvas(bitmap)

        for (root in roots) {
            val view = root.view
            val rect = root.rect ?: SensitiveViewRegistry.screenRect(view)
            val secure = ((root.layoutParams?.flags ?: 0) and WindowManager.LayoutParams.FLAG_SECURE) != 0
            if (secure && state.isHonorFlagSecure) {
                canvas.drawRect(rect, occlusionPaint)
                continue
            }
            canvas.save()
            canvas.translate(rect.left.toFloat(), rect.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }

        val names = listOfNotNull(primaryScreenName, screenName)
        val rules = screenshotModule.occlusionRulesRepository
        val screenRule = names.firstNotNullOfOrNull { rules.getFullScreenOcclusion(it) }
        if (state.isOccludeScreen || (screenRule != null && screenRule !is UXCamAITextOcclusion)) {
            canvas.drawColor(Color.BLACK)
            return bitmap
        }
        val engine = screenshotModule.textOcclusionEngine
        if (screenRule is UXCamAITextOcclusion && FrameCaptureFeatureFlags.isEnabled("ai_text_occlusion") && engine.isInitialized) {
            engine.occludeText(canvas, roots.map { it.view }, occlusionPaint)
        }

        val registry = screenshotModule.sensitiveViewRegistry
        for (root in roots) {
            for (entry in registry.allOccludedViews(ViewRoot(root.view))) {
                val view: View = entry.view?.takeIf { it.isShown } ?: continue
                canvas.drawRect(SensitiveViewRegistry.screenRect(view), occlusionPaint)
            }
        }
        for (rect in screenshotModule.composeOcclusionRepository.getComposablesToHide()) {
            canvas.drawRect(rect, occlusionPaint)
        }
        if (!hasStableFrom) {
            val snapshot = screenshotModule.occlusionScreenState.current()
            val transition = snapshot?.transition
            if (transition != null && snapshot.getPreviousScreenName() == previousScreenName) {
                transition.viewRects.forEach { canvas.drawRect(it.rect, occlusionPaint) }
                transition.composeRects.forEach { canvas.drawRect(Rect(it), occlusionPaint) }
            }
        }
        return bitmap
    }

    companion object {
        const val CAPTURE_METHOD = "Canvas"
    }
}
