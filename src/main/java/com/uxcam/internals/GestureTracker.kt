/*
 * Turns Android touch callbacks into timestamped gesture records, filters them, and attaches them
 * to the current screen's timeline entry along with a resolved screen action. Detector callbacks
 * call emitGesture, which checks gesture permission, full-screen occlusion and pause state before
 * building a GestureData. recordGesture then removes the screenshot offset, stamps an orientation
 * code, and either buffers scroll points in gestureTrail or dispatches them. dispatchGesture picks
 * the timeline entry and drops touches inside gesture-blocking occluded views;
 * attachGestureToEntry stores the gesture, feeds taps into gestureBatcher for repeated-tap
 * reporting, and asks resolveScreenAction for the touched element. Buffered scroll points reach
 * the timeline only when the trail is flushed, through onDown, a later gesture or flushGestures.
 */
package com.uxcam.internals

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.ViewGroup
import android.view.WindowManager
import com.uxcam.ErrorFormatter
import com.uxcam.ServiceHandler
import com.uxcam.SessionConstants
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.datamodel.ScreenActionEntry
import com.uxcam.internal.DefaultInternalApiFacade
import com.uxcam.internal.FlutterFacade
import com.uxcam.screenaction.OnScreenActionResult
import com.uxcam.screenaction.ScreenActionProvider
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.models.GestureData
import com.uxcam.screenaction.models.KeyConstant
import com.uxcam.screenaction.models.ScreenAction
import com.uxcam.screenaction.models.UXCamOccludeView
import com.uxcam.screenaction.models.UXCamView
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenaction.tracker.ComposeTrackerInvoker
import com.uxcam.screenaction.tracker.ScreenActionTracker
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamOcclusion
import com.uxcam.screenshot.viewocclusion.Source
import com.uxcam.screenshot.viewocclusion.ViewRoot
import java.lang.ref.WeakReference
import java.util.Collections
import kotlin.math.abs

/** Shared recording components, created on first use. */
private val recordingComponents: RecordingComponents
    get() {
        // The first read builds the components from the screenshot and screen-action module
        // singletons; every later read returns that same stored instance.
        if (RecordingComponents.INSTANCE == null) {
            RecordingComponents.INSTANCE = RecordingComponents(
                ScreenshotModule.getInstance(),
                ScreenActionModule.getInstance()
            )
        }
        return RecordingComponents.INSTANCE!!
    }

/**
 * Acts as scale, gesture and double-tap listener at once, so one instance can be registered with
 * both a GestureDetector and a ScaleGestureDetector.
 */
class GestureTracker(
    val screenActionProvider: ScreenActionProvider,
    val occlusionFinder: ScreenshotController,
    val gestureBatcher: GestureStats
) : ScaleGestureDetector.SimpleOnScaleGestureListener(), GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener {

    companion object {
        @JvmStatic
        fun fetchLastScreenAction(resultListener: OnScreenActionResult) {
            // Sets the internal API to the Flutter facade only when none is set yet, then reads
            // the last screen action from it synchronously and passes it, possibly null, to the
            // listener.
            if (recordingComponents.internalApi == null) {
                recordingComponents.internalApi = FlutterFacade.getInstance()
            }
            val facade = recordingComponents.internalApi as DefaultInternalApiFacade
            resultListener.result(facade.lastScreenAction)
        }

        /**
         * Collects all occluded views registered under the given view roots into a UXCamOccludeView list.
         * Each entry keeps the blockGestures flag of its registry entry.
         */
        @JvmStatic
        fun collectOccludedViews(
            viewRootDataList: List<ViewRootData?>,
            gestureData: GestureData
        ): java.util.ArrayList<UXCamOccludeView> {
            val occludedViews = java.util.ArrayList<UXCamOccludeView>()
            val sensitiveViewRegistry = ScreenshotModule.getInstance().sensitiveViewRegistry
            val activityName = gestureData.activityName
            for (viewRootData in viewRootDataList) {
                if (viewRootData == null || viewRootData.view == null) continue
                // Each view root is rebuilt from the attached view's root view, so any view in a
                // window identifies the whole window's registry entries.
                val viewRoot = ViewRoot(viewRootData.view.rootView)
                val registryEntries = sensitiveViewRegistry.allOccludedViews(viewRoot)
                for (entry in registryEntries) {
                    // Entries whose view reference is null are skipped; surviving views are held
                    // behind weak references, so the returned list does not keep them alive.
                    val view = entry.view ?: continue
                    // The constructor flag is true only for entries registered with the MANUAL
                    // source.
                    val uxCamOccludeView = UXCamOccludeView(entry.source == Source.MANUAL)
                    uxCamOccludeView.setView(WeakReference(view))
                    uxCamOccludeView.setStopTrackingGestures(entry.blockGestures)
                    uxCamOccludeView.setActivityName(activityName)
                    occludedViews.add(uxCamOccludeView)
                }
            }
            return occludedViews
        }
    }

    /**
     * Buffers scroll points (gesture 12) between touches; the synchronized wrapper makes each
     * single call thread-safe, and the buffer is emptied whenever its points are dispatched as one
     * gesture 11.
     */
    val gestureTrail: MutableList<GestureData> = Collections.synchronizedList(ArrayList())

    init {
        val dimensions = DataModelConfig.gestureThresholds
        Util.mmToPx(dimensions[2], Util.getCurrentApplicationContext())
    }

    fun dispatchGesture(gestureData: GestureData) {
        // A gesture goes on only if the current screen has started (start time not negative), if
        // waiting for a screen is turned off, or if it is gesture 10; otherwise it is dropped
        // before any state changes.
        if (recordingComponents.getTimeProvider().screenStartTime.toDouble() >= 0 || !DataModelConfig.waitForScreen || gestureData.gesture == 10) {
            val activityName = recordingComponents.getFragmentScreenTracker().currentScreenName
            // Without a current screen name the gesture has no entry to belong to, so it is logged
            // and discarded.
            if (activityName == null || activityName.isEmpty()) {
                Verbose.debugW(
                    "Gesture dropped: no screen tag assigned despite verification",
                    Verbose.LogTag.DEFAULT
                )
                return
            } else {
                gestureData.setActivityName(activityName)
            }
            // Gesture 10 skips the occlusion hit test below.
            if (gestureData.gesture != 10) {
                val rawX = gestureData.rawX.toInt()
                val rawY = gestureData.rawY.toInt()
                try {
                    val foregroundActivity = Util.getCurrentContext() as Activity?
                    if (foregroundActivity != null) {
                        val activityData = recordingComponents.getSessionTracker().activityData
                        if (activityData != null) {
                            // Root views are looked up for the foreground activity so the
                            // occluded-view registry can be checked against this touch's raw
                            // coordinates.
                            val registryEntries = occlusionFinder.findRootViews(
                                foregroundActivity,
                                activityData,
                                DataModelConfig.rootViewMode
                            )
                            if (registryEntries != null && registryEntries.isNotEmpty()) {
                                val occludedViews = collectOccludedViews(registryEntries, gestureData)
                                // Only occluded views flagged to stop gesture tracking can swallow
                                // a touch; other occluded views do not affect it.
                                for (occluded in occludedViews.filter { it.isStopTrackingGestures}) {
                                    val v = occluded.view.get()
                                    if (v != null && v.isShown) {
                                        val loc = IntArray(2)
                                        v.getLocationOnScreen(loc)
                                        val left = loc[0]
                                        val top = loc[1]
                                        val right = left + v.width
                                        val bottom = top + v.height
                                        // Bounds are inclusive on all sides: a shown view at
                                        // screen position (0, 100) sized 200 by 50 covers x 0..200
                                        // and y 100..150, so a touch at (200, 150) is dropped.
                                        if (rawX in left..right && rawY in top..bottom) {
                                            return // gesture dropped — within occluded zone
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failure during the hit test is only logged; the gesture still continues to
                    // the timeline.
                    Verbose.debugW(
                        ErrorFormatter.format(e, StringBuilder("Error checking gesture occlusion: ")),
                        Verbose.LogTag.EVENT
                    )
                }
            }
        } else return
        // Expects at least one timeline entry, since the last one is read directly.
        val screenEntries = recordingComponents.getTimeProvider().timelineDataList
        val lastScreenEntry = screenEntries[screenEntries.size - 1]
        val tDiff = gestureData.time - lastScreenEntry.startTime
        // A gesture arriving less than one time unit after the newest entry begins is credited to
        // the previous entry, with its time pulled back to the boundary: with entry start 5.0 and
        // gesture time 5.4, tDiff is 0.4 and the gesture is stored at 5.0 on the earlier entry.
        if (tDiff < 1 && gestureData.gesture != 10) {
            val screenActionIndex = screenEntries.indexOf(lastScreenEntry) - 1
            // With only one timeline entry the index is -1, and such an early gesture is not
            // attached anywhere.
            if (screenActionIndex >= 0) {
                gestureData.time = gestureData.time - tDiff
                attachGestureToEntry(gestureData, screenEntries[screenActionIndex])
            }
        } else {
            attachGestureToEntry(gestureData, lastScreenEntry)
        }
    }

    fun recordGesture(gestureData: GestureData) {
        // The screenshot offsets are subtracted first so the coordinates line up with captured
        // frames.
        val stateHolder = ScreenshotModule.getInstance().screenshotStateHolder
        gestureData.decreaseOffset(stateHolder.xOffset, stateHolder.yOffset)
        val application = Util.getCurrentApplicationContext()
        val display =
            (application.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val rotation = display.rotation
        var isScrollSent = false
        var orientationValue: Int
        // Maps the display rotation to the orientation code relative to the device's natural orientation
        when (Util.getDeviceDefaultOrientation(Util.getCurrentApplicationContext())) {
            // For example, on a device whose natural orientation is portrait, ROTATION_90 yields
            // 0, while a landscape-natural device at ROTATION_90 yields 3; an unknown rotation or
            // natural orientation gives -1.
            Configuration.ORIENTATION_PORTRAIT -> when (rotation) {
                Surface.ROTATION_90 -> orientationValue = 0
                Surface.ROTATION_180 -> orientationValue = 3
                Surface.ROTATION_270 -> orientationValue = 2
                Surface.ROTATION_0 -> orientationValue = 1
                else -> orientationValue = -1
            }
            Configuration.ORIENTATION_LANDSCAPE -> when (rotation) {
                Surface.ROTATION_90 -> orientationValue = 3
                Surface.ROTATION_180 -> orientationValue = 2
                Surface.ROTATION_270 -> orientationValue = 1
                Surface.ROTATION_0 -> orientationValue = 0
                else -> orientationValue = -1
            }
            else -> orientationValue = -1
        }
        gestureData.orientation = orientationValue
        // Gesture 12 points are only buffered and return here without reaching dispatchGesture
        // until the trail is flushed.
        if (gestureData.gesture == 12) {
            gestureTrail.add(gestureData)
            return
        } else if (gestureTrail.isNotEmpty() && (gestureData.gesture == 2 || gestureData.gesture == 3 || gestureData.gesture == 4 || gestureData.gesture == 5)) {
            // Gestures 2 to 5 arriving while a trail is buffered end that trail: the trail is
            // dispatched as a gesture 11 starting at its first point, followed by a copy of the
            // last trail point carrying the incoming gesture code, so the incoming gesture's own
            // coordinates and time are not recorded.
            isScrollSent = true
            val firstTrail = gestureTrail[0].copy()
            firstTrail.setTrail(ArrayList(gestureTrail))
            firstTrail.processTrailToMatchWithIos()
            // The copy keeps the first point's time and position, while its trail holds a snapshot
            // of every buffered point.
            firstTrail.gesture = 11
            dispatchGesture(firstTrail)
            val lastTrail = gestureTrail[gestureTrail.size - 1].copy()
            lastTrail.gesture = gestureData.gesture
            dispatchGesture(lastTrail)
            gestureTrail.clear()
        } else {
            // Any other gesture first flushes a pending trail, so the trail lands on the timeline
            // before this gesture.
            flushTrail()
        }
        Verbose.debugD("normal gesture registered " + gestureData.gesture, Verbose.LogTag.DEFAULT)
        if (!isScrollSent) {
            dispatchGesture(gestureData)
        }
    }

    override fun onDoubleTap(event: MotionEvent): Boolean {
        emitGesture(1, event.rawX, event.rawY)
        // Every Boolean callback here returns false, so this listener never reports an event as
        // consumed.
        return false
    }

    override fun onDoubleTapEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun onDown(event: MotionEvent): Boolean {
        // A new touch dispatches the previous scroll trail first, so its points are not merged
        // into the next scroll.
        if (event != null) flushTrail()
        if (DataModelConfig.screenActionsEnabled) {
            // When screen actions are enabled, a fresh tracker walks the current layout on every
            // touch down.
            val screenActionTracker =
                ScreenActionTracker(SessionConstants.framework, ScreenActionModule.getInstance().screenActionViewsRepository)
            screenActionTracker.loopLayout()
        }

        return false
    }


    override fun onFling(
        event1: MotionEvent?,
        event2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        if (event1 == null || event2 == null) return false
        val selX = event1.rawX
        val selY = event1.rawY
        val secX = event2.rawX
        val secY = event2.rawY

        // Fling angle in degrees, normalized to 0..360
        val angle = ((Math.atan2((selY - secY).toDouble(), (secX - selX).toDouble()) + Math.PI) * 180.0 / Math.PI + 180.0) % 360.0

        // Worked example: from (100, 500) to (100, 200) the y difference is 300 and the x
        // difference is 0, atan2 gives 90 degrees, the two shifts of 180 and the modulo leave 90,
        // so direction is 1, and if the absolute velocityY is above 100, gesture 2 is emitted. An
        // angle on a boundary such as 45 takes the first branch whose range test accepts it.
        var direction = 0
        if (RangeUtils.inRange(angle, 45f, 135f)) {
            direction = 1
        } else if (RangeUtils.inRange(angle, 0f, 45f) || RangeUtils.inRange(angle, 315f, 360f)) {
            direction = 4
        } else if (RangeUtils.inRange(angle, 225f, 315f)) {
            direction = 2
        } else {
            direction = 3
        }

        // Vertical directions are gated on vertical speed and horizontal ones on horizontal speed;
        // a fling at 100 or less on that axis emits nothing.
        if (direction == 2 && abs(velocityY) > 100) {
            emitGesture(3, event2.rawX, event2.rawY)
        }
        else if (direction == 1 && abs(velocityY) > 100) {
            emitGesture(2, event2.rawX, event2.rawY)
        }
        else if (direction == 4 && abs(velocityX) > 100) {
            emitGesture(5, event2.rawX, event2.rawY)
        }
        else if (direction == 3 && abs(velocityX) > 100) {
            emitGesture(4, event2.rawX, event2.rawY)
        }
        return false
    }


    override fun onLongPress(event: MotionEvent) {
        // Long presses are emitted as gesture 6 at the press position.
        if (event != null) emitGesture(6, event.rawX, event.rawY)
    }

    override fun onScale(event: ScaleGestureDetector): Boolean {
        return false
    }

    override fun onScroll(
        event1: MotionEvent?,
        event2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        if (event1 != null && event2 != null) {
            // The start point from event1 is added only while the trail is empty, so a continuing
            // scroll adds just each new event2 position.
            if (gestureTrail.isEmpty())
                emitGesture(12, event1.rawX, event1.rawY)
            emitGesture(12, event2.rawX, event2.rawY)
        }
        return false
    }


    override fun onShowPress(event: MotionEvent) {

    }

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        if (event != null) {
            // A single tap is emitted only once the detector confirms no double tap follows, so a
            // double tap yields gesture 1 without a preceding gesture 0.
            emitGesture(0, event.rawX, event.rawY)
        }
        return false
    }

    fun flushGestures() {
        // Flushes the trail, reports the pending tap batch if it reached minCount, empties the
        // batch, and cancels every queued main-thread callback, including delayed Flutter
        // screen-action lookups that have not run yet.
        flushTrail()
        val batcher = gestureBatcher
        if (batcher.count >= batcher.minCount) {
            val listener = batcher.listener
            if (listener != null) {
                (listener as RageTapListener).reportRageTaps(batcher.gestures)
            }
        }
        batcher.gestures = ArrayList()
        batcher.count = 0
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun flushTrail() {
        // Dispatches the buffered trail as one gesture 11 anchored at its first point, then
        // empties the buffer; an empty trail does nothing.
        if (gestureTrail.isNotEmpty()) {
            val copy = gestureTrail[0].copy()
            copy.gesture = 11
            copy.setTrail(ArrayList(gestureTrail))
            copy.processTrailToMatchWithIos()
            dispatchGesture(copy)
            gestureTrail.clear()
        }
    }

    /**
     * Shared by the delayed Flutter lookups and by flushGestures, which clears all of its pending
     * messages.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    fun emitGesture(gesture: Int, x: Float, y: Float) {
        try {
            // Checks run in order: gesture permission, then a full-screen occlusion marked without
            // gestures for the current screen (using the tag "unknown" when no name is set), then
            // pause; failing any one drops the gesture.
            val currentConfig = recordingComponents.getSessionTracker()
            if (isGestureAllowed(currentConfig)) {

                val screenName = recordingComponents.getFragmentScreenTracker().currentScreenName
                val screenTag = if (screenName == null || screenName.isEmpty()) "unknown" else screenName

                val blockGestures = ScreenshotModule.getInstance().occlusionRulesRepository.getFullScreenOcclusion(screenTag)?.isWithoutGesture ?: false
                if (blockGestures) return

                if (currentConfig.paused) {
                    Verbose.debugD("Gesture blocked: recording is paused (gesture=$gesture, x=$x, y=$y)", Verbose.LogTag.DEFAULT)
                    return
                }
                // Time comes from the session clock relative to the service start, while
                // wall-clock milliseconds are stored separately; x and y fill both the raw and
                // plain coordinate pairs.
                val time = Util.getCurrentUxcamTime(ServiceHandler.startTime).toFloat()
                val gestureData = GestureData(
                    gesture, time, x.toInt(), y.toInt(), x.toInt(), y.toInt(),
                    System.currentTimeMillis()
                )
                recordGesture(gestureData)
            }
        } catch (e: Exception) {
            // Any exception on the way, including from recordGesture and dispatchGesture, is
            // logged here rather than thrown into the gesture detector.
            Verbose.debugE("Failed to register gesture: ${e.message ?: e.toString()}", Verbose.LogTag.EVENT)
        }
    }


    fun attachGestureToEntry(gestureData: GestureData, pendingEntry: ScreenActionEntry) {

        // Both lookups use the entry's screen name, which can differ from the current screen when
        // an early gesture was moved to the previous entry.
        val isScreenWithGestureBlocked =
            ScreenshotModule.getInstance().occlusionRulesRepository.hasFullScreenOcclusion(pendingEntry.activityName)
        val occlusion =
            ScreenshotModule.getInstance().occlusionRulesRepository.getFullScreenOcclusion(pendingEntry.activityName)

        val textOcclusionEngine = ScreenshotModule.getInstance().textOcclusionEngine
        // The fallback engine class is checked by name at runtime; when it is not on the classpath
        // or fails to link, the check counts as not registered instead of crashing.
        val isFallbackTextOcclusionEngineRegistered = textOcclusionEngine != null &&
                try {
                    Class.forName("com.uxcam.screenshot.ai.ScreenshotFallbackAITextOcclusionEngine")
                        .isInstance(textOcclusionEngine)
                } catch (e: ClassNotFoundException) {
                    Verbose.debugW("AI text occlusion fallback is missing: ${e.message}", Verbose.LogTag.DEFAULT)
                    false
                } catch (e: LinkageError) {
                    Verbose.debugW("AI text occlusion fallback is missing: ${e.message}", Verbose.LogTag.DEFAULT)
                    false
                }
        // The gesture is stored unless the screen has a full-screen occlusion marked without
        // gestures and no fallback AI text engine is registered.
        if (!isScreenWithGestureBlocked || occlusion?.isWithoutGesture != true || isFallbackTextOcclusionEngineRegistered) {
            pendingEntry.gestures.add(gestureData)
        }


        // Only gestures 0 and 1 feed the repeated-tap batch.
        if (gestureData.gesture == 0 || gestureData.gesture == 1) {
            val batcher = gestureBatcher
            if (batcher.gestures.isEmpty()) {
                batcher.addGesture(gestureData)
            } else {
                // Distance and time are measured against the last tap in the batch, not the first:
                // a tap at (13, 14) after one at (10, 10) is 5 away. After a gesture 1, both the
                // allowed distance and the allowed gap are doubled.
                val previous = batcher.gestures[batcher.gestures.size - 1]
                val dx = gestureData.x - previous.x
                val dy = gestureData.y - previous.y
                val distance = Math.sqrt((dy * dy + dx * dx).toDouble()).toFloat()
                val timeGap = gestureData.time - previous.time
                // Taps close in place and time to the previous one join the current batch
                if (previous.gesture == 0 && distance <= batcher.maxDistance && timeGap <= batcher.maxInterval
                    || previous.gesture == 1 && distance <= batcher.maxDistance * 2 && timeGap <= batcher.maxInterval * 2
                ) {
                    batcher.addGesture(gestureData)
                } else {
                    // When the chain breaks, a batch that reached minCount is reported before the
                    // batch restarts with this tap as its only member.
                    if (batcher.count >= batcher.minCount) {
                        val listener = batcher.listener
                        if (listener != null) {
                            (listener as RageTapListener).reportRageTaps(batcher.gestures)
                        }
                    }
                    batcher.gestures = ArrayList()
                    batcher.count = 0
                    batcher.addGesture(gestureData)
                }
            }
        }

        val viewArrayList = ScreenActionTracker.getViewArrayList()
        // Screen actions are looked up unless the screen is fully covered by a UXCamOcclusion; an
        // AI text occlusion still gets a lookup when the fallback engine is registered.
        if (!isScreenWithGestureBlocked || occlusion !is UXCamOcclusion ||
            (occlusion is UXCamAITextOcclusion && isFallbackTextOcclusionEngineRegistered)
        ) {
            // The result may arrive later, so applyScreenAction can change the gesture after it is
            // already stored in the entry.
            resolveScreenAction(viewArrayList, gestureData, OnScreenActionResult { screenAction ->
                applyScreenAction(gestureData, pendingEntry, screenAction)
            })
        }
        // Runs right after the lookup starts, whether or not a result has arrived;
        // gestureUIContentSetter must be set, or the !! throws.
        recordingComponents.screenActionModule.gestureUIContentSetter!!.updateGestureWithScreenActionName(gestureData)
    }

    fun applyScreenAction(
        gestureData: GestureData,
        pendingEntry: ScreenActionEntry,
        screenAction: ScreenAction?
    ) {

        screenAction?.let {
            Verbose.debugD(
                "Screen action ${screenAction.name}, ${screenAction.rect}",
                Verbose.LogTag.DEFAULT
            )
        }

        // Screen actions apply only when enabled and for gestures other than 10; every other case
        // ends in the else branch, which marks the gesture responsive.
        if (gestureData.gesture != 10 && DataModelConfig.screenActionsEnabled
        ) {
            // A null screen action leaves the gesture untouched.
            screenAction?.let { action ->
                gestureData.screenAction = action

                // Taps, double taps and long presses copy the view's responsive flag, except under
                // the Flutter framework, where the flag is left as it is.
                if (gestureData.gesture == 0 || gestureData.gesture == 1 || gestureData.gesture == 6
                ) {
                    if (action.uxCamView != null && !SessionConstants.framework.equals(
                            "flutter"
                        )
                    ) {
                        gestureData.isResponsive = action.uxCamView.isResponsive
                    }
                }

                else if ((gestureData.isSwipe || gestureData.gesture == 11) && action.uxCamView != null) {

                    gestureData.screenAction = action
                    val uxCamView = action.uxCamView

                    // A swipe counts as responsive only when the view can scroll in the matching
                    // direction: gesture 2 needs scrolling up, 3 down, 4 right and 5 left. Gesture
                    // 11 trails are always responsive once a view is known.
                    val scrollableUp = uxCamView.isScrollableUp
                    val scrollableDown = uxCamView.isScrollableDown
                    val scrollableLeft = uxCamView.isScrollableLeft
                    val scrollableRight = uxCamView.isScrollableRight

                    if (gestureData.gesture == 2 && scrollableUp) {
                        gestureData.isResponsive = true
                    } else if (gestureData.gesture == 3 && scrollableDown) {
                        gestureData.isResponsive = true
                    } else if (gestureData.gesture == 4 && scrollableRight) {
                        gestureData.isResponsive = true
                    } else if (gestureData.gesture == 5 && scrollableLeft) {
                        gestureData.isResponsive = true
                    } else if (gestureData.gesture == 11) {
                        gestureData.isResponsive = true
                    }

                }
                // For a swipe, clear the screen action of the preceding trail and
                // give it the swipe's responsive flag.
                if (gestureData.isSwipe) {
                    // recordGesture dispatches the trail just before the swipe built from it, so
                    // the entry's second-to-last gesture is checked for being that trail.
                    val entryGestures = pendingEntry.gestures
                    if (entryGestures != null && entryGestures.size > 1) {
                        val trailEntry = entryGestures[entryGestures.size - 2]
                        if (trailEntry.gesture == 11) {
                            trailEntry.screenAction = null
                            trailEntry.isResponsive = gestureData.isResponsive
                        }
                    }
                }

                // Any exception while building the log text is swallowed, so logging cannot
                // interrupt the updates above.
                try {
                    Verbose.debugD(
                            "UXCam event " + KeyConstant.getGestureName(gestureData.gesture) + " added RESPONSIVE " + gestureData.isResponsive
                            + " x: " + gestureData.rawX + " y: " + gestureData.rawY + " time: " + gestureData.time +
                            " screenAction name: " + gestureData.screenAction.name + " screenAction Id: " + gestureData.screenAction.identifierString +
                            " orientation: "+gestureData.orientation,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (ex: java.lang.Exception) {
                }

            }
        } else {

            gestureData.isResponsive = true

        }

    }

    fun resolveScreenAction(
        views: ArrayList<UXCamView>,
        gestureData: GestureData,
        resultListener: OnScreenActionResult
    ) {

        // Under Flutter, after a 200 ms delay on the main thread, the last screen action is read
        // from the facade instead of walking native views.
        if (SessionConstants.framework.equals("flutter")) {
            mainHandler.postDelayed({
                fetchLastScreenAction(resultListener)
            }, 200L)

        } else {
            val screenName = recordingComponents.getFragmentScreenTracker().currentScreenName
            val screenTag = if (screenName == null || screenName.isEmpty()) "unknown" else screenName
            val currentContext = Util.getCurrentContext() as Activity?
            val activityData = recordingComponents.getSessionTracker().activityData
            if (activityData != null) {
                val viewRootDataList =
                    occlusionFinder.findRootViews(currentContext, activityData, DataModelConfig.rootViewMode)
                // Points at the last, topmost root, or at 0 when the list is empty.
                val dialogIndex = Math.max(viewRootDataList.size - 1, 0)

                if (views.isNotEmpty()) {
                    // The first responsive view is preferred, then the first view in the list.
                    var uxCamView = views.find { it.isResponsive }?: views.firstOrNull() ?: return
                    val referencedView = uxCamView.view.get()
                    val isView =
                        referencedView is ViewGroup &&
                                referencedView.childCount > 0 &&
                                referencedView.getChildAt(0).javaClass.name.contains(
                            "com.facebook.react.views.traceupdateoverlay.TraceUpdateOverlay"
                        )
                    // When the chosen view's first child is a React Native trace update overlay,
                    // the second view, if there is one, is used instead.
                    if (isView && views.size > 1) {
                        uxCamView = views[1]
                    }
                    val composeOcclusionRepo =
                        ScreenshotModule.getInstance().composeOcclusionRepository
                    val occludedElements = collectOccludedViews(viewRootDataList, gestureData)
                    // The view-based provider here and the Compose invoker below receive the same
                    // listener, so one gesture can reach applyScreenAction more than once.
                    screenActionProvider.getScreenAction(
                        Util.getCurrentUxcamTime(ServiceHandler.startTime),
                        uxCamView,
                        occludedElements,
                        gestureData,
                        viewRootDataList,
                        composeOcclusionRepo.getComposablesToHide()
                    ) { sa ->
                        resultListener.result(sa)
                    }
                    if (viewRootDataList.isNotEmpty()) {
                        val rootData = viewRootDataList[dialogIndex]
                        // hasDialog is true only when there are at least two roots and the topmost
                        // one has window type TYPE_APPLICATION.
                        val hasDialog =
                            viewRootDataList[viewRootDataList.size - 1].layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION &&
                                    viewRootDataList.size > 1
                        ComposeTrackerInvoker.getScreenActionOnGesture(
                            screenTag, rootData,
                            gestureData, hasDialog
                            ) { sa ->
                            resultListener.result(sa)
                        }
                    }

                } else if (viewRootDataList.isNotEmpty()) {
                    // Without native views, only the Compose lookup runs, still against the
                    // topmost root.
                    val rootData = viewRootDataList[dialogIndex]
                    val hasDialog =
                        viewRootDataList[viewRootDataList.size - 1].layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION &&
                                viewRootDataList.size > 1
                    ComposeTrackerInvoker.getScreenActionOnGesture(
                        screenTag, rootData, gestureData, hasDialog
                    ) { sa ->
                        resultListener.result(sa)
                    }
                }
            }
        }
    }
}
