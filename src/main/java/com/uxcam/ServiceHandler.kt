package com.uxcam

import android.app.Activity
import android.os.SystemClock
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.internals.AnalyticsEventSink
import com.uxcam.internals.AppLaunchTracker
import com.uxcam.internals.CheckpointManagerHolder
import com.uxcam.internals.ChangeListener
import com.uxcam.internals.CoreModuleLocator
import com.uxcam.internals.EventBuffer
import com.uxcam.internals.FragmentScreenTracker
import com.uxcam.internals.GestureTracker
import com.uxcam.internals.InstanceHolder
import com.uxcam.internals.PeriodicTaskLoop
import com.uxcam.internals.SessionBundler
import com.uxcam.internals.SessionContext
import com.uxcam.internals.SessionData
import com.uxcam.internals.SessionFilters
import com.uxcam.internals.SessionUploadManager
import com.uxcam.internals.TagSource
import com.uxcam.internals.UXConfigHolder
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import java.util.Timer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs the recording of one session at a time: starts the session clock, the screen video, the
 * periodic tick and the orientation checks when the session starts, and on stop waits for the
 * video, has the session's data written and hands both to the upload manager.
 */
class ServiceHandler internal constructor(
    private val bundler: SessionBundler,
    private val coordinator: EventBuffer,
    private val settings: UXConfigHolder,
    private val screenTracker: FragmentScreenTracker,
    private val eventSink: AnalyticsEventSink,
    interactionTracker: GestureTracker
) {
    companion object {
        /** elapsedRealtime in ms when the running session started recording; 0 when none. */
        @JvmField
        @Volatile
        var startTime: Long = 0L

        /** How long a stop waits for the video encoder to finish its file. */
        private const val VIDEO_WAIT_SECONDS = 10L
    }

    /** Records gestures and the SDK's own timeline events (10 = orientation change). */
    @JvmField
    val eventTracker: GestureTracker = interactionTracker

    // The video recorder sets these and counts the latch down once its file is finished or failed.
    @JvmField
    @Volatile
    var finished = false
    @JvmField
    @Volatile
    var failed = false
    @JvmField
    @Volatile
    var resultFile: File? = null
    @JvmField
    @Volatile
    var latch: CountDownLatch? = null

    @Volatile
    private var sessionContext: SessionContext? = null
    private var orientationTimer: Timer? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The session's context is set: a new video handshake begins, the timeline starts empty and
     * the session's data (fragment tracking among it) is enabled.
     */
    internal fun onContextReady() {
        resetVideoHandshake()
        synchronized(coordinator) {
            coordinator.events.clear()
            coordinator.timelineDataList.clear()
            coordinator.screenStartTime = -1f
            coordinator.timeOffset = 0f
        }
        CoreModuleLocator.getModules().getSessionDataFlag().enabled = true
    }

    private fun resetVideoHandshake() {
        finished = false
        failed = false
        resultFile = null
        latch = CountDownLatch(1)
    }

    /** The first activity of the session is available: its screen is tagged. */
    internal fun onActivityReady(activity: Activity) {
        AppLaunchTracker.getInstance().onActivityShown(activity)
        try {
            CoreModuleLocator.getModules().getScreenTaggingCoordinator().triggerAutoTag(activity, TagSource.SERVICE_HANDLER)
        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to tag the first screen: ")))
        }
    }

    internal fun startService(context: SessionContext) {
        sessionContext = context
        if (latch == null || finished) resetVideoHandshake()
        val now = SystemClock.elapsedRealtime()
        startTime = now
        DataModelConfig.sessionActive = true
        val components = CoreModuleLocator.getModules()
        components.getSessionClock().apply {
            startRealtimeMs = now
            startMonotonicMs = SystemClock.elapsedRealtimeNanos()
            pauseStartMs = 0L
            pausedDurationMs = 0L
            started = true
        }
        val tick = components.tickJobLazy.value
        tick.job?.cancel()
        tick.job = scope.launch { PeriodicTaskLoop(tick).run(this) }
        CheckpointManagerHolder.getInstance().start()
        orientationTimer?.cancel()
        orientationTimer = Timer("uxcam-orientation", true).also {
            it.schedule(OrientationChecker(this), 0L, 1000L)
        }
        if (!context.verifiedSettings.videoEnabled) {
            // Past the offline-session limit the session records without its screen video, so the
            // stop has no video to wait for.
            finished = true
            latch?.countDown()
        } else {
            val errorHandler = ErrorHandler(this)
            InstanceHolder.getSharedInstance().whenReady { controller ->
                if (controller == null) {
                    onVideoFailed(IllegalStateException("Video recording is not available"))
                } else {
                    controller.startRecording(context, errorHandler)
                }
            }
        }
        Verbose.i("Session ${context.localSessionId} recording started", Verbose.LogTag.SESSION)
    }

    /** Called every tick while a session runs: the timeline's end moves to the current time. */
    fun tick() {
        if (startTime <= 0L) return
        bundler.recorder.stateTracker.value = Util.getCurrentUxcamTime(startTime)
    }

    /** Saves what the session has recorded so far, so a crash or kill loses little. */
    fun writeCheckpoint() {
        val context = sessionContext ?: return
        tick()
        bundler.writeSessionData(context, "")
    }

    /** The app is crashing: the session's data is written at once with the crash report, kept for upload. */
    internal fun writeCrash(crashLog: String): File? {
        val context = sessionContext ?: return null
        tick()
        return bundler.writeSessionData(context, crashLog)
    }

    internal fun onVideoFailed(e: Exception) {
        Verbose.debugE("Screen video failed: ${e.message}", Verbose.LogTag.SCREEN_RECORDING)
        failed = true
        finished = true
        resultFile = null
        latch?.countDown()
    }

    /**
     * Stops the running session's recording and hands it to the upload manager: the video is
     * finished (waiting up to VIDEO_WAIT_SECONDS), the data is written with the crash log if any,
     * and the callback hears whether the session was handed over.
     */
    internal fun triggerUpload(crashLog: String, uploadFlag: Boolean, callback: ChangeListener?) {
        val context = sessionContext
        if (context == null) {
            callback?.onChanged(DataModelConfig.sessionId ?: "", false)
            return
        }
        sessionContext = null
        orientationTimer?.cancel()
        orientationTimer = null
        CoreModuleLocator.getModules().tickJobLazy.value.job?.cancel()
        CoreModuleLocator.getModules().getSessionDataFlag().enabled = false
        tick()
        val summary = SessionFilters.summaryOf(coordinator, Util.getCurrentUxcamTime(startTime).toInt(), crashLog.isNotEmpty())
        val debugLog = CoreModuleLocator.getModules().getSessionDebugLog().getDebugLogFile()
        DataModelConfig.sessionActive = false
        InstanceHolder.getSharedInstance().whenReady { it?.stopRecording() }
        scope.launch(Dispatchers.IO) {
            val videoDone = try {
                latch?.await(VIDEO_WAIT_SECONDS, TimeUnit.SECONDS) ?: true
            } catch (e: InterruptedException) {
                false
            }
            if (!videoDone) Verbose.debugW("Video of session ${context.localSessionId} not finished in time")
            debugLog?.close()
            if (!SessionFilters.keep(summary)) {
                SessionFilters.drop()
                startTime = 0L
                callback?.onChanged(context.localSessionId, false)
                return@launch
            }
            val dataFile = try {
                bundler.writeSessionData(context, crashLog)
            } catch (e: Exception) {
                Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to write session data: ")))
                null
            }
            val hasVideo = videoDone && !failed && resultFile != null
            SessionUploadManager.getInstance().enqueueDataProcessingComplete(
                SessionData(
                    context.localSessionId,
                    context.backendSessionId,
                    dataFile,
                    dataFile?.length() ?: 0L,
                    crashLog.isNotEmpty(),
                    hasVideo,
                    context.sessionFolder
                )
            )
            startTime = 0L
            Verbose.i("Session ${context.localSessionId} stopped, upload=$uploadFlag", Verbose.LogTag.SESSION)
            callback?.onChanged(context.localSessionId, dataFile != null)
        }
    }
}
