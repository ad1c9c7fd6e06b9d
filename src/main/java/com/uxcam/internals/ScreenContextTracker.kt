package com.uxcam.internals

import android.app.Activity
import android.os.SystemClock
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.di.ScreenshotModule
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Single authority for screen state tracking.
 *
 * THREAD-SAFETY: All mutable state is accessed via AtomicReference and AtomicLong.
 *
 * LIFECYCLE:
 *   1. beginTransition() → context marked TRANSITIONING, timestamped
 *   2. captureScreenContext() → primary screen and overlays captured, context marked STABLE
 */
class ScreenContextTracker(
    screenTagManager: FragmentScreenTracker,
    private val sessionRepository: SessionTracker
) : Closeable {

    /**
     * This is always null, so overlay roots always come from RecordingComponents.
     */
    private val viewRootsProvider: ((Activity) -> List<ViewRootData>)? = null

    /**
     * currentContext is replaced on every transition and cleared by close. defaultContext is set
     * only by a capture or by the first fallback context, and close leaves it as it is.
     */
    private val currentContext = AtomicReference<ScreenContext?>(null)
    private val defaultContext = AtomicReference<ScreenContext?>(null)
    /**
     * Ids start at 1. Each transition, capture and fallback context takes the next one, so ids
     * only grow but skip values between screens.
     */
    private val contextIdCounter = AtomicLong(1L)

    // Timestamp tracking for transition state
    private val transitionStartNs = AtomicLong(-1L)

    /**
     * Marks the start of a screen transition: sets a not yet stable context
     * for [toScreen] and records the start time.
     */
    fun beginTransition(fromScreen: String, toScreen: String) {
        // elapsedRealtimeNanos is monotonic and keeps counting through sleep, so timestamps can be
        // compared across the session.
        val now = SystemClock.elapsedRealtimeNanos()
        val sessionEpoch = sessionRepository.resumeTime
        val contextId = contextIdCounter.getAndIncrement()

        // Create a temporary context marking the transition
        val transitionContext = ScreenContext(
            contextId = contextId,
            primaryScreen = ScreenInfo(
                screenName = toScreen,
                activityId = 0,
                isUserTagged = false,
                isFragment = false,
                isDialog = false,
                isCompose = false,
                taggingMode = ScreenTagMode.AUTO,
                taggedAt = System.currentTimeMillis(),
                isComplete = false
            ),
            overlayScreens = emptyList(),
            validFromNs = now,
            stableFromNs = null, // Transition state - not yet stable
            validToNs = null,
            sessionEpoch = sessionEpoch
        )

        // Only the current context shows the transition; a null stableFromNs marks it as
        // unsettled, and the default context keeps the last stable one.
        currentContext.set(transitionContext)
        transitionStartNs.set(now)

        Verbose.debugD(
            "[VIDEO_SCREEN_CHANGE] Screen transition starting: $fromScreen → $toScreen, " +
                    "contextId=$contextId, timestampNs=$now, state=TRANSITIONING"
        )
    }

    /**
     * Completes a transition: builds a stable context for [screen] together with
     * the overlay windows of [activity] and makes it current and default.
     */
    fun captureScreenContext(screen: Screen, activity: Activity) {
        val now = SystemClock.elapsedRealtimeNanos()
        val capturedContextId = contextIdCounter.getAndIncrement()

        // Transition ends here
        transitionStartNs.set(-1L)

        // Primary screen info at time of capture
        val primaryScreen = ScreenInfo(
            screenName = screen.name,
            activityId = System.identityHashCode(activity),
            isUserTagged = screen.isUserTagged,
            isFragment = screen.isFragment,
            isDialog = false,
            isCompose = false,
            taggingMode = when {
                // Manual tagging wins over fragment detection when both flags are set.
                screen.isUserTagged -> ScreenTagMode.MANUAL
                screen.isFragment -> ScreenTagMode.AUTO_FRAGMENT
                else -> ScreenTagMode.AUTO
            },
            taggedAt = System.currentTimeMillis(),
            isComplete = true  // Primary is complete
        )

        // Capture overlay windows of the activity; no activity data yields no overlays
        val overlayScreens: List<ScreenInfo> = try {
            // RecordingComponents is created on first use here, the same way ScreenTagger does it.
            val roots = viewRootsProvider?.invoke(activity) ?: run {
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE = RecordingComponents(
                        ScreenshotModule.getInstance(),
                        ScreenActionModule.getInstance()
                    )
                }
                val sdkComponents = RecordingComponents.INSTANCE!!
                val screenshotController = sdkComponents.getScreenshotCaptureController()
                // Without activity data the block yields null, which ends up as an empty overlay
                // list.
                val activityData = sdkComponents.getSessionTracker().activityData ?: return@run null
                screenshotController.findRootViews(
                    activity,
                    activityData,
                    try { activity.resources.displayMetrics.widthPixels } catch (e: Throwable) { 1080 }
                )
            }
            // Keeps roots whose window type is 1000 or higher. Roots in 1000..1003 are also
            // flagged as dialogs below.
            roots
                ?.filter { it.layoutParams.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW || it.layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL }
                ?.mapNotNull { root ->
                    val overlayName = resolveScreenName(root) ?: return@mapNotNull null
                    ScreenInfo(
                        screenName = overlayName,
                        activityId = System.identityHashCode(activity),
                        isUserTagged = false,
                        isFragment = try { root.view.getTag(android.R.id.content) is Fragment } catch (e: Throwable) { false },
                        isDialog = root.layoutParams.type in WindowManager.LayoutParams.FIRST_SUB_WINDOW..WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                        isCompose = try {
                            // Any class name that contains "compose", in any case, counts as
                            // Compose.
                            val className = root.view.javaClass.name
                            className.contains("compose", ignoreCase = true) || className.contains("ComposeView")
                        } catch (e: Throwable) { false },
                        taggingMode = ScreenTagMode.AUTO,
                        taggedAt = System.currentTimeMillis(),
                        isComplete = true
                    )
                }
                ?: emptyList()
        } catch (e: Throwable) {
            // Any failure while collecting overlays still leaves a stable context for the primary
            // screen, just without overlays.
            emptyList()
        }

        // Stable context with primary and overlays
        val contextSnapshot = ScreenContext(
            contextId = capturedContextId,
            primaryScreen = primaryScreen,
            overlayScreens = overlayScreens,
            validFromNs = now,
            stableFromNs = now, // Stable from now on
            validToNs = null,
            sessionEpoch = sessionRepository.resumeTime
        )

        // A capture replaces both contexts, so the default always holds the latest stable screen.
        currentContext.set(contextSnapshot)
        defaultContext.set(contextSnapshot)

        Verbose.debugD(
            "[VIDEO_SCREEN_CHANGE] Screen transition completed: screen=${screen.name}, " +
                    "contextId=$capturedContextId, timestampNs=$now, validFromNs=$now, " +
                    "stableFromNs=$now, state=STABLE"
        )
    }

    /** The context (video segment) the frames are currently attributed to, if any. */
    fun currentSegment(): ScreenContext? = currentContext.get()

    /**
     * Returns the current context, creating a stable "unknown" one if none is set.
     */
    fun getOrCreateContext(): ScreenContext {
        // If two threads find no context at once, both create one. current keeps whichever set ran
        // last, and default keeps the first.
        return currentContext.get() ?: run {
            val now = SystemClock.elapsedRealtimeNanos()
            val contextId = contextIdCounter.getAndIncrement()
            val context = ScreenContext(
                contextId = contextId,
                primaryScreen = ScreenInfo(
                    screenName = "unknown",
                    activityId = 0,
                    isUserTagged = false,
                    isFragment = false,
                    isDialog = false,
                    isCompose = false,
                    taggingMode = ScreenTagMode.AUTO,
                    taggedAt = System.currentTimeMillis(),
                    isComplete = true
                ),
                overlayScreens = emptyList(),
                validFromNs = now,
                stableFromNs = now,
                validToNs = null,
                sessionEpoch = sessionRepository.resumeTime
            )
            currentContext.set(context)
            // Never overwrites a default context that a capture has already set.
            defaultContext.compareAndSet(null, context)
            context
        }
    }

    /**
     * The id counter and defaultContext survive close, so the next call creates an "unknown"
     * context with a fresh id.
     */
    override fun close() {
        currentContext.set(null)
        transitionStartNs.set(-1L)
    }

    companion object {
        /**
         * Extract screen name from ViewRootData, in this order:
         * 1. DialogFragment tag (or its class name when the tag is null)
         * 2. View.getContentDescription()
         * 3. View.getAccessibilityPaneTitle()
         * 4. View.getClass().getSimpleName(), unless blank or "View"
         *
         * @return Screen name or null if cannot determine
         */
        fun resolveScreenName(data: ViewRootData): String? {
            val view = data.view
            // Try DialogFragment tag first
            try {
                // A DialogFragment is looked up in the view tag stored under android.R.id.content.
                val fragmentTag = view.getTag(android.R.id.content)
                if (fragmentTag is DialogFragment) {
                    // A DialogFragment added without a tag falls back to its class's simple name.
                    return fragmentTag.tag ?: fragmentTag.javaClass.simpleName
                }
            } catch (e: Throwable) {
                // fall through
            }
            val contentDescription = view.contentDescription
            if (!contentDescription.isNullOrBlank()) return contentDescription.toString()
            val paneTitle = view.accessibilityPaneTitle
            if (!paneTitle.isNullOrBlank()) return paneTitle.toString()
            val className = view.javaClass.simpleName
            // Anonymous classes have a blank simple name, and a plain View is too generic, so both
            // give null.
            return className.ifBlank { null }?.takeIf { it != "View" }
        }
    }
}
