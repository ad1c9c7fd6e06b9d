package com.uxcam.internals

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.uxcam.ServiceHandler
import com.uxcam.datamodel.ScreenActionEntry
import com.uxcam.screenaction.tracker.ScreenActionTracker
import com.uxcam.screenshot.occlusion.OcclusionRulesRepository
import com.uxcam.screenshot.state.ScreenshotStateHolder

/**
 * The session's timeline handler: writes the screens ScreenTaggingCoordinator tags into the
 * timeline, and holds the gesture detectors that turn the window's touches (ActivityData) into
 * GestureTracker's gestures. Rage taps found by the gesture batch are reported through
 * RageTapReporter.
 */
class GestureDetectors(
    val timelineRepository: EventBuffer,
    val timelineAccessor: TimelineAccessor,
    private val screenTracker: FragmentScreenTracker,
    val occlusionRulesRepository: OcclusionRulesRepository,
    val recordingState: ScreenshotStateHolder,
    val sdkEventLogger: EventBuilder,
    val gestureStats: GestureStats,
    val eventRecorder: GestureTracker,
    val layoutLooper: ScreenActionTracker,
    val jsonBuilder: TimelineJsonBuilder,
    val analytics: AnalyticsEventSink,
) : TimelineHandler {

    val eventBuffer: EventBuffer
        get() = timelineRepository

    /** The tagger that knows the resumed activity's name. */
    val activityTracker: ScreenTagger
        get() = screenTracker.managerHelper

    /** Both stay null until a context is known; WindowCallbackInstaller waits for them. */
    @JvmField
    var tapDetector: GestureDetector? = null

    @JvmField
    var swipeDetector: ScaleGestureDetector? = null

    init {
        gestureStats.listener = RageTapReporter(this)
    }

    /** The screen gestures are recorded on from now on. */
    fun updateScreenName(name: String) {
        screenTracker.currentScreenName = name
    }

    /** Creates the detectors on the first context; their callbacks run on the main thread. */
    fun updateContext(context: Context?) {
        if (context == null || tapDetector != null) return
        val handler = Handler(Looper.getMainLooper())
        swipeDetector = ScaleGestureDetector(context, eventRecorder, handler)
        tapDetector = GestureDetector(context, eventRecorder, handler)
    }

    fun onTouchEvent(event: MotionEvent) {
        tapDetector?.onTouchEvent(event)
        swipeDetector?.onTouchEvent(event)
    }

    /**
     * Adds [screen] to the timeline. It starts at [segmentStart] when the video pipeline opened a
     * segment for it, else at [time] (both SystemClock.elapsedRealtime() ms), and is stored in
     * seconds of session time: 0 before the session clock runs.
     */
    fun addScreen(time: Long, screen: Screen, segmentStart: Long?) {
        val sessionStart = ServiceHandler.startTime
        val startTime = if (sessionStart > 0L) ((segmentStart ?: time) - sessionStart).coerceAtLeast(0L) / 1000f else 0f
        synchronized(timelineRepository) {
            timelineRepository.timelineDataList.add(ScreenActionEntry(screen.name, startTime, tagger = screen.tagger))
            timelineRepository.screenStartTime = startTime
        }
    }
}
