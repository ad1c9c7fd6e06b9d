/*
 * Runs one screen-recording session. startRecording checks the SessionContext and sets the running
 * flag. initializeRecording then builds a VideoConfig, either from the session's settings or from
 * DataModelConfig, picks a frame source, creates the encoder for the selected backend and starts a
 * FrameScheduler loop that feeds frames to it. Encoder setup errors go to handleEncoderFailure,
 * which tries JCODEC once before clearing running and reporting the error. stopRecording stops the
 * scheduler and finishes the encoder, notifyUploadOrchestrator hands a finished file to
 * SessionUploadManager, and setRecordingOffset queues a catch-up request on the running scheduler.
 * The selector/backend pair is created once and shared process-wide through ConfigHolder.
 */
package com.uxcam.internals

import android.os.SystemClock
import android.util.Log
import com.uxcam.ErrorHandler
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.utils.ScreenShotBitmapUtil
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.launch

internal class ScreenVideoController {
    // Selector and default backend, shared through ConfigHolder and created on first use
    val components = ConfigHolder.current ?: synchronized(ConfigHolder::class.java) {
        // This second read inside the lock is what keeps two threads that both saw null outside it
        // from each running selectBackend and overwriting ConfigHolder.current.
        ConfigHolder.current ?: run {
            val encoderSelector = EncoderSelector()
            val encoderOption: EncoderBackend = encoderSelector.selectBackend()
            CodecPair(encoderSelector, encoderOption).also { ConfigHolder.current = it }
        }
    }
    /**
     * Only the selector half is exposed here. initializeRecording copies the backend half into
     * encoderBackend, and handleEncoderFailure may later replace that for this controller.
     */
    val backendSelector = components.first
    /**
     * Assigned at the top of initializeRecording, which must run before handleEncoderFailure reads
     * it. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var encoderBackend: EncoderBackend

    /**
     * Assigned in either configuration branch of initializeRecording, before the frame source,
     * encoder and scheduler that are all built from it.
     */
    lateinit var videoConfig: VideoConfig
    /**
     * Holds either a FrameRecorder or a BitmapFrameSource. The primary encoder and any fallback
     * encoder are both built on this same source.
     */
    var frameSource: FrameProducer? = null
    @JvmField
    val processor: VideoPostProcessor = VideoPostProcessor()
    var encoder: VideoEncoder? = null
    /**
     * Set by initializeRecording. setRecordingOffset does nothing while this is null, and
     * stopRecording stops it.
     */
    var frameScheduler: FrameScheduler? = null

    @JvmField
    var errorCallback: ErrorHandler? = null
    /**
     * startRecording sets this with compareAndSet, and stopRecording clears it the same way, so
     * each takes effect once per cycle. It is also cleared by a failed initialization and by a
     * terminal encoder failure, which lets a later startRecording begin again.
     */
    val running: AtomicBoolean = AtomicBoolean(false)
    val initialized: AtomicBoolean = AtomicBoolean(false)
    @JvmField
    var encoding = false
    @JvmField
    var activeSessionId: String? = null
    var sessionContext: SessionContext? = null

    @JvmField
    val telemetry = EncodingTelemetry()

    /**
     * Does nothing unless recording is running. The scheduler that drives the encoder is stopped
     * first, and then the encoder is finished. Any exception is logged and passed to the stored
     * error callback.
     */
    fun stopRecording() {
        if (running.compareAndSet(true, false)) {
            try {
                frameScheduler?.stop()
                encoder?.finish()
            } catch (e: Exception) {
                Verbose.debugE("Failed to stop recording: ${e.message ?: e.toString()}", Verbose.LogTag.SCREEN_RECORDING)
                errorCallback?.listener?.onError(e)
            } finally {
                encoding = false
            }
        }
    }

    /**
     * An empty local session ID is rejected before any state changes. A call made while already
     * running returns without doing anything and without reporting an error. If initialization
     * throws, running is cleared so a later call can try again.
     */
    fun startRecording(sessionContext: SessionContext, errCallback: ErrorHandler) {
        // Require a SessionContext with a local session ID
        if (sessionContext.localSessionId.isEmpty()) {
            val e = IllegalArgumentException("SessionContext with valid localSessionId is required")
            Verbose.debugE("[VIDEO_START] ${e.message}", Verbose.LogTag.SCREEN_RECORDING)
            errCallback.listener.onError(e)
            return
        }

        // Use atomic operation to ensure only one thread can start recording
        if (running.compareAndSet(false, true)) {
            // Context, session ID and callback are stored before initializeRecording, which reads
            // all three.
            this.sessionContext = sessionContext
            this.activeSessionId = sessionContext.localSessionId
            this.errorCallback = errCallback

            Verbose.debugD(
                "[VIDEO_START_CONTEXT] Starting with context: local=${sessionContext.localSessionId}, backend=${sessionContext.backendSessionId}, offline=${sessionContext.isOffline}",
                Verbose.LogTag.SCREEN_RECORDING
            )
            try {
                this.initializeRecording()
            } catch (e: Exception) {
                Verbose.debugE(e.message ?: e.toString(), Verbose.LogTag.SCREEN_RECORDING)
                running.set(false)
                errCallback.listener.onError(e)
            }
        }
    }

    /**
     * Works in a fixed order: video configuration, recovery state, frame source, telemetry, then
     * encoder and scheduler. The session ID comes from the context, then from activeSessionId,
     * then from DataModelConfig.currentSessionId, and it can still end up null. Exceptions thrown
     * before the encoder step reach startRecording's catch; those from the encoder step go to
     * handleEncoderFailure.
     */
    fun initializeRecording() {
        // This is the default backend chosen once by EncoderSelector. handleEncoderFailure may
        // switch it to JCODEC for this controller.
        encoderBackend = components.second

        // Resolve the session ID once and use it for the whole configuration and encoder start
        val activeSessionId = sessionContext?.localSessionId ?: this.activeSessionId ?: DataModelConfig.currentSessionId

        // Use SessionContext settings if available, otherwise fall back to legacy behavior
        val sessionVideoConfig = sessionContext?.videoConfig
        // On this session path, dimensions, bitrate, mime and keyframe interval are used as given.
        // Only fps is truncated to an Int and raised to at least 1, so 0.5 fps becomes 1.
        if (sessionContext != null && sessionVideoConfig != null) {
            val outputFile = ScreenFileFactory.createScreenFile(activeSessionId)
            val encrypt = DataModelConfig.videoEncryptionEnabled

            val builder = VideoConfigBuilder().apply {
                width = sessionVideoConfig.width
                height = sessionVideoConfig.height
                bitRate = sessionVideoConfig.bitrate
                frameRate = sessionVideoConfig.fps.toInt().coerceAtLeast(1)
                iFrameIntervalSec = sessionVideoConfig.iFrameIntervalSec
                mimeType = sessionVideoConfig.mime
                this.outputFile = outputFile
                timeoutMillis = 1000
                encrypted = encrypt
            }
            // The check runs on the builder after assignment, so a non-positive session width or
            // height throws before VideoConfig is built. startRecording catches it, clears running
            // and reports it.
            if (builder.width <= 0 || builder.height <= 0) {
                throw IllegalArgumentException("Width and height must be positive")
            }
            this.videoConfig = VideoConfig(builder)

            Verbose.debugD(
                "[VIDEO_CONFIG] Using session-specific VideoConfig: quality=${sessionVideoConfig.quality}, " +
                "${sessionVideoConfig.width}x${sessionVideoConfig.height}@${sessionVideoConfig.fps.toInt().coerceAtLeast(1)}fps, " +
                "${sessionVideoConfig.bitrate / 1000}kbps",
                Verbose.LogTag.SCREEN_RECORDING
            )
        } else {
            // Legacy SettingsData-based configuration, used when SessionContext or its VideoConfig is unavailable
            ScreenShotBitmapUtil.getInstance().calculateBitmapMetricsForNewSession(DataModelConfig.videoResolution)

            // These read the metrics that calculateBitmapMetricsForNewSession just computed from
            // videoResolution.
            var width = ScreenShotBitmapUtil.getInstance().bitmapWidth
            var height = ScreenShotBitmapUtil.getInstance().bitmapHeight

            // Derive a 9:16 frame from the configured resolution if the bitmap dimensions are invalid
            if (width <= 0 || height <= 0) {
                // For videoResolution 360, safeScale is 360 and scaledHeight is round(360 × 16 /
                // 9) = 640, and both go through getDivisibleBySixteenInt. A zero or negative
                // resolution is treated as 1.
                val safeScale = maxOf(1, DataModelConfig.videoResolution)
                val scaledHeight = maxOf(1, (safeScale * 16.0f / 9.0f).roundToInt())
                width = Util.getDivisibleBySixteenInt(safeScale)
                height = Util.getDivisibleBySixteenInt(scaledHeight)
            }

            // Align both dimensions to multiples of 16
            val alignedWidth = Util.getDivisibleBySixteenInt(width)
            val alignedHeight = Util.getDivisibleBySixteenInt(height)

            // The frame rate follows the configured capture interval in milliseconds
            val sdkCaptureInterval = DataModelConfig.captureIntervalMs
            // A captureIntervalMs of 100 gives round(1000 / 100) = 10 fps and 300 gives
            // round(3.33) = 3. An interval above 2000 rounds to 0 and is raised to 1, and a
            // non-positive interval also gives 1.
            val sdkCaptureFps = if (sdkCaptureInterval > 0) {
                maxOf(1, (1000f / sdkCaptureInterval).roundToInt())
            } else {
                1
            }
            // The bitrate below is 150000 × sqrt(area / 153600). So 320x480, an area of 153600,
            // gives 150000, and 640x960, four times that area, gives 300000.
            val outputFile = ScreenFileFactory.createScreenFile(activeSessionId)

            // Bitrate scales with the frame area relative to 320x480 at 150 kbps
            val bitRate = (sqrt((alignedWidth * alignedHeight).toDouble() / 153600) * 150000).toInt()

            // Keyframe interval between 1 and 10, lower for higher capture rates
            val keyframeCaptureInterval = DataModelConfig.captureIntervalMs
            // keyframeFps repeats the sdkCaptureFps calculation. The interval is then 100 / fps
            // clamped to 1..10: 1 fps gives 10, 10 fps gives 10, 20 fps gives 5, and 100 fps or
            // more gives 1.
            val keyframeFps = if (keyframeCaptureInterval > 0) {
                maxOf(1, (1000f / keyframeCaptureInterval).roundToInt())
            } else {
                1
            }
            val adaptiveKeyframeInterval = minOf(10, maxOf(1, 100 / maxOf(1, keyframeFps)))

            val builder = VideoConfigBuilder().apply {
                this.width = alignedWidth
                this.height = alignedHeight
                this.bitRate = bitRate
                this.frameRate = sdkCaptureFps
                this.iFrameIntervalSec = adaptiveKeyframeInterval
                this.mimeType = "video/avc"
                this.outputFile = outputFile
                this.timeoutMillis = 1000
                this.encrypted = DataModelConfig.videoEncryptionEnabled
            }
            if (builder.width <= 0 || builder.height <= 0) {
                throw IllegalArgumentException("Width and height must be positive")
            }
            this.videoConfig = VideoConfig(builder)

            Verbose.debugD(
                "[VIDEO_CONFIG] Using legacy SettingsData-based config (no SessionContext or VideoConfig)",
                Verbose.LogTag.SCREEN_RECORDING
            )
        }

        // Register the recording's output file for this session
        if (activeSessionId != null) {
            // Use the crash-safe raw H.264 file when the feature flag is enabled.
            val mgr = Util.getCurrentApplicationContext()
            // Recovery state is saved only when there is a session ID and an application context.
            // Only the path passed to RecoveryNotifier changes; videoConfig.outputFile, which the
            // encoder is built from, stays as created. The state is saved before any encoder
            // exists, so it is recorded even if encoder setup fails.
            if (mgr != null) {
                var recordingFile = videoConfig.outputFile
                val rawH264File = if (FeatureFlags.isEnabled("crash_safe_video")) {
                    CrashSafeFileWrapper.wrap(recordingFile)
                } else null

                // The mode is raw H.264 when the wrapper returned a file, which then replaces the
                // output file. It is MP4 when the flag is off or wrap returned null.
                val containerMode: Int
                if (rawH264File != null) {
                    recordingFile = rawH264File
                    containerMode = VideoRecoveryState.TYPE_RAW_H264
                } else {
                    containerMode = VideoRecoveryState.TYPE_MP4
                }
                RecoveryNotifier.saveState(mgr, activeSessionId, recordingFile, false, containerMode)
            }
        }

        // Prefer the queue-backed frame source; fall back to BitmapFrameSource
        frameSource = try {
            // The same lazy creation appears in the fallback block and in setRecordingOffset, so
            // whichever runs first builds the shared instance.
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE = RecordingComponents(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                )
            }
            val sdkComponents = RecordingComponents.INSTANCE!!
            val fastLaneLimiter = sdkComponents.getFrameProcessor()
            val configStore = sdkComponents.getSessionTracker()
            // FrameRecorder is used only when both the session tracker and the pipeline context's
            // processing step exist. Otherwise null selects the bitmap fallback below.
            val ctx = sdkComponents.pipelineHost.currentContext.get()
            val tracker = ctx?.processingStep
            if (configStore != null && tracker != null) {
                // Mark the pipeline ready unless it is already closed
                val pipelineContext = sdkComponents.pipelineHost.currentContext.get()
                if (pipelineContext != null) {
                    try {
                        // A closed pipeline is left not ready. Any Throwable thrown while setting
                        // the flag, including an OutOfMemoryError, is logged and does not stop
                        // FrameRecorder from being created.
                        if (!pipelineContext.closed) {
                            pipelineContext.isReady = true
                        }
                    } catch (oom: Throwable) {
                        Verbose.debugW("Failed to mark pipeline ready: ${oom.message}")
                    }
                }

                FrameRecorder(configStore, telemetry, tracker, fastLaneLimiter)
            } else {
                Verbose.debugW("Pipeline components not available, falling back to BitmapFrameSource", Verbose.LogTag.SCREEN_RECORDING)
                null
            }
        } catch (e: Exception) {
            // Any exception while building the queue-backed source yields null, which the next
            // block turns into a BitmapFrameSource.
            Verbose.debugE("Failed to create QueueBackedFrameSource, falling back to BitmapFrameSource", Verbose.LogTag.SCREEN_RECORDING)
            null
        }

        // Before BitmapFrameSource is created, the frame processor's frameDuration is set to the
        // frame period. For example, 10 fps gives 100 ms, and a rate above 1000 fps would give 0,
        // which is raised to 1. Any failure here is swallowed, so the bitmap source is still
        // created at the configured size.
        if (frameSource == null) {
            try {
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE = RecordingComponents(
                        ScreenshotModule.getInstance(),
                        ScreenActionModule.getInstance()
                    )
                }
                val sdkComponents = RecordingComponents.INSTANCE!!
                val fastLaneLimiter = sdkComponents.getFrameProcessor()
                val fps = videoConfig.frameRate
                if (fps > 0) {
                    fastLaneLimiter.frameDuration = (1000L / fps).coerceAtLeast(1L)
                }
            } catch (e: Exception) {
                // Ignore
            }

            frameSource = BitmapFrameSource(videoConfig.width, videoConfig.height)
        }

        // Record the session start in telemetry
        val startBackend = encoderBackend
        Log.d("EncodingTelemetry", "recordSessionStart: backend=" + startBackend.name)
        // selectedBackend records the starting choice. If handleEncoderFailure switches backends
        // it sets fallbackBackend separately, so this value stays the original choice.
        telemetry.selectedBackend = startBackend
        telemetry.startTimeMillis = System.currentTimeMillis()
        EventLogger.logInfo(
            "[ #event# ]".replace("#event#", "Encoding Session Started"),
            hashMapOf(
                "site_of_error" to "EncodingTelemetry::recordSessionStart()",
                "backend" to startBackend.name
            )
        )

        val startedEvent = EventBuilder()
        startedEvent.event = startedEvent.event.replace("#event#", "Video Recording Started")
        startedEvent.put("site_of_error", "ScreenVideoController::initializeRecording()")
        startedEvent.put("backend", encoderBackend.name)
            .put("width", videoConfig.width.toString())
            .put("height", videoConfig.height.toString())
            .put("frame_rate", videoConfig.frameRate.toString())
            .put("bitrate", videoConfig.bitRate.toString())
            .send(1)

        // Now create the appropriate encoder backend
        try {
            // The backend selects the encoder class, and the same mapping is repeated for the
            // fallback.
            encoder = when (encoderBackend) {
                // Both MediaCodec backends map to PrimaryEncoder and JCODEC maps to
                // ScreenVideoEncoder. Any other value throws, and the catch below hands that to
                // handleEncoderFailure, which finds no fallback and ends the recording.
                EncoderBackend.MEDIACODEC_SURFACE -> PrimaryEncoder(videoConfig, frameSource, telemetry)
                EncoderBackend.MEDIACODEC_GL -> PrimaryEncoder(videoConfig, frameSource, telemetry)
                EncoderBackend.JCODEC -> ScreenVideoEncoder(videoConfig, frameSource, telemetry)
                else -> throw IllegalArgumentException("Unknown encoder backend: $encoderBackend")
            }

            // The listener is attached before prepare(), so it is already in place for anything
            // prepare() reports.
            encoder?.setListener(RecordingListener(this))
            encoder?.prepare()

            // Start encoding after prepare() succeeds
            encoding = true

            // Create FrameScheduler to drive encoder at configured frame rate
            val scheduler = FrameScheduler(frameSource!!, encoder!!, videoConfig.frameRate)
            frameScheduler = scheduler
            // A non-positive rate throws here and goes through handleEncoderFailure like any other
            // encoder setup error.
            if (scheduler.frameRate <= 0) {
                throw IllegalArgumentException("Frame rate must be positive")
            }
            // Launch the scheduling loop only once
            if (scheduler.running.compareAndSet(false, true)) {
                // The frame loop runs in the scheduler's own coroutine scope, and its Job is kept
                // in captureJob.
                scheduler.captureJob = scheduler.scope.launch { scheduler.runFrameLoop() }
            }

            Verbose.debugD("Frame scheduler started at ${videoConfig.frameRate} fps", Verbose.LogTag.SCREEN_RECORDING)
        } catch (e: Exception) {
            // Try a fallback encoder, or fail the recording
            handleEncoderFailure(e)
        }
    }

    /**
     * This makes one fallback attempt: the MediaCodec backends switch to JCODEC. Any other backend, or a
     * failing fallback, ends the recording with running cleared and the error reported.
     */
    fun handleEncoderFailure(e: Exception) {
        // The failure is counted once per call. If the fallback attempted below also fails, that
        // second failure is not counted again.
        val failedBackend = encoderBackend
        val errorMessage = e.message
        telemetry.totalFailures.incrementAndGet()
        Log.d(
            "EncodingTelemetry",
            "recordEncodingFailure: backend=" + failedBackend.name + ", reason=" + errorMessage +
                ", totalFailures=" + telemetry.totalFailures.get()
        )
        EventLogger.logError(
            "[ #event# ]".replace("#event#", "Encoding Failure"),
            hashMapOf(
                "site_of_error" to "EncodingTelemetry::recordEncodingFailure()",
                "failed_backend" to failedBackend.name,
                "reason" to errorMessage,
                "total_failures" to telemetry.totalFailures.get().toString()
            )
        )

        // Step 1: Try fallback to the JCodec encoder once
        var lastException: Exception = e
        // Because a successful fallback sets encoderBackend to JCODEC, a later call on this
        // controller finds no fallback and goes straight to the terminal step.
        val fallbackBackend = when (encoderBackend) {
            EncoderBackend.MEDIACODEC_SURFACE, EncoderBackend.MEDIACODEC_GL -> EncoderBackend.JCODEC
            else -> null
        }

        if (fallbackBackend != null) {
            val previousBackend = encoderBackend
            telemetry.fallbackBackend = fallbackBackend
            telemetry.totalFallbacks.incrementAndGet()
            Log.d(
                "EncodingTelemetry",
                "recordFallbackActivated: from=" + previousBackend.name + ", to=" + fallbackBackend.name +
                    ", totalFallbacks=" + telemetry.totalFallbacks.get()
            )
            EventLogger.logWarning(
                "[ #event# ]".replace("#event#", "Fallback Encoder Activated"),
                hashMapOf(
                    "site_of_error" to "EncodingTelemetry::recordFallbackActivated()",
                    "from_backend" to previousBackend.name,
                    "to_backend" to fallbackBackend.name,
                    "total_fallbacks" to telemetry.totalFallbacks.get().toString()
                )
            )
            EventLogger.logWarning(
                "[ #event# ]".replace("#event#", "Encoder Failed - Attempting Fallback"),
                hashMapOf(
                    "site_of_error" to "ScreenVideoController::handleEncoderFailure()",
                    "failed_backend" to encoderBackend.name,
                    "fallback_backend" to fallbackBackend.name,
                    "error" to e.message
                )
            )

            // The old encoder is finished and then released, each inside its own try, so a failure
            // in one still lets the other run. encoder is set to null even if both throw.
            try {
                // Release previous encoder resources (best-effort)
                encoder?.let { enc ->
                    try { enc.finish() } catch (e2: Exception) {
                        Verbose.debugW("Error stopping encoder during release", Verbose.LogTag.SCREEN_RECORDING)
                    }
                    try { enc.release() } catch (e2: Exception) {
                        Verbose.debugW("Error releasing encoder", Verbose.LogTag.SCREEN_RECORDING)
                    }
                    encoder = null
                }
                // Clear any interrupted state from the encoder release
                if (Thread.interrupted()) {
                    // Thread.interrupted() both tests and clears the flag, so this only logs that
                    // a pending interrupt was consumed before the new encoder starts.
                    EventLogger.logWarning(
                        "[ #event# ]".replace("#event#", "Cleared Thread Interrupt Before Fallback"),
                        hashMapOf(
                            "site_of_error" to "ScreenVideoController::handleEncoderFailure()",
                            "previous_backend" to encoderBackend.name,
                            "fallback_backend" to fallbackBackend.name
                        )
                    )
                }
                // Create fallback encoder with existing frameSource
                encoderBackend = fallbackBackend
                // Only the JCODEC branch can be reached here. The new encoder reuses the existing
                // frameSource and videoConfig and is started with start() rather than prepare().
                // No new FrameScheduler is created and encoding is left unchanged.
                encoder = when (fallbackBackend) {
                    EncoderBackend.MEDIACODEC_SURFACE -> PrimaryEncoder(videoConfig, frameSource, telemetry)
                    EncoderBackend.MEDIACODEC_GL -> PrimaryEncoder(videoConfig, frameSource, telemetry)
                    EncoderBackend.JCODEC -> ScreenVideoEncoder(videoConfig, frameSource, telemetry)
                    else -> throw IllegalArgumentException("Unknown encoder backend: $fallbackBackend")
                }
                encoder?.setListener(RecordingListener(this))
                encoder?.start()

                return // Fallback encoder started successfully, continue normal flow
            } catch (e2: Exception) {
                // Fallback encoder also failed - proceed to terminal failure
                lastException = e2
                Verbose.debugE("Fallback encoder failed: ${e2.message ?: e2.toString()}", Verbose.LogTag.SCREEN_RECORDING)
            }
        }

        // Step 2: All encoders failed - terminal failure, no restart
        EventBuilder().start("ScreenVideoController::handleEncoderFailure()").apply {
            put("reason", "All encoders failed")
            put("last_error", lastException.message)
        }.send(2)
        // Clearing running makes stopRecording a no-op and lets a later startRecording begin
        // again. The error reported is the fallback's if one was tried, and the original error
        // otherwise.
        running.set(false)
        telemetry.recordSessionComplete(false, 0)
        errorCallback?.listener?.onError(lastException)
    }

    /**
     * Resolves the local and backend session IDs, from sessionContext when it is set and otherwise
     * from activeSessionId and the file's parent directory. It then enqueues a VideoData only when
     * the local ID is known and the file exists. Nothing is thrown to callers: any exception is
     * logged and dropped.
     */
    fun notifyUploadOrchestrator(file: File?, isEncrypted: Boolean) {
        try {
            var localSessionId: String?
            var backendSessionId: String?
            val isOfflineSession: Boolean

            // Use SessionContext if available, otherwise the legacy lookups
            if (sessionContext != null) {
                localSessionId = sessionContext!!.localSessionId
                backendSessionId = sessionContext!!.backendSessionId
                isOfflineSession = sessionContext!!.isOffline

                Verbose.debugD(
                    "[VIDEO_NOTIFY_CONTEXT] Using SessionContext: local=$localSessionId, " +
                    "backend=$backendSessionId, offline=$isOfflineSession",
                    Verbose.LogTag.SCREEN_RECORDING
                )
            } else {
                // Without a context, the session is reported as not offline.
                isOfflineSession = false
                localSessionId = activeSessionId

                // Without an active session ID, use the name of the storage directory
                val parentFile = file?.parentFile
                // For example, a file at sessions/s1/video.mp4 with no activeSessionId gets the
                // local ID s1.
                if (localSessionId == null && file != null && parentFile != null) {
                    localSessionId = parentFile.name
                    EventLogger.logWarning(
                        "[ #event# ]".replace("#event#", "Session ID Fallback"),
                        hashMapOf(
                            "site_of_error" to "ScreenVideoController::notifyUploadOrchestrator()",
                            "reason" to "activeSessionId was null, using folder name",
                            "derived_id" to localSessionId
                        )
                    )
                }

                val parentDir = file?.parentFile
                // An empty lookup result and a failing lookup both give null, so the backend ID is
                // either a non-empty string or null.
                backendSessionId = try {
                    if (parentDir != null) {
                        val deducedId = Util.getBackendSessionIdByDir(parentDir)
                        if (deducedId.isNullOrEmpty()) null else deducedId
                    } else {
                        null
                    }
                } catch (_: Exception) {
                    null
                }

                Verbose.debugD(
                    "[VIDEO_NOTIFY_LEGACY] Using legacy flow: local=$localSessionId, backend=$backendSessionId",
                    Verbose.LogTag.SCREEN_RECORDING
                )
            }

            // Defensive check: validate local session matches current global (active session)
            val currentGlobalId = DataModelConfig.currentSessionId
            // A mismatch is only reported; the upload below still goes ahead under the resolved
            // local ID.
            if (currentGlobalId != null && localSessionId != null &&
                currentGlobalId != localSessionId) {
                // Previous session's video completing while a new session has already started
                val driftEvent = EventBuilder()
                driftEvent.event = driftEvent.event.replace("#event#", "Session ID Drift Detected")
                driftEvent.put("site_of_error", "ScreenVideoController::notifyUploadOrchestrator()")
                driftEvent.put("reason", "Video completed for previous session while new session started")
                driftEvent.put("active_session_id", localSessionId)
                    .put("current_global_id", currentGlobalId)
                    .put("video_path", file!!.absolutePath)
                    .send(4)
            }

            // A missing file or an unresolved local ID skips the upload without any log or event.
            if (localSessionId != null && file != null && file.exists()) {
                val videoData = VideoData(
                    localSessionId,
                    backendSessionId,
                    file,
                    file.length(),
                    isEncrypted,
                    file.parentFile
                )

                val uploadManager = SessionUploadManager.getInstance()
                uploadManager.enqueueVideoProcessingComplete(videoData)

                val notifiedEvent = EventBuilder()
                notifiedEvent.event = notifiedEvent.event.replace("#event#", "Notified Upload Orchestrator")
                notifiedEvent.put("site_of_error", "ScreenVideoController::notifyUploadOrchestrator()")
                notifiedEvent.put("local_session_id", localSessionId)
                    .put("backend_session_id", backendSessionId ?: "null")
                    .put("is_offline_session", isOfflineSession.toString())
                    .put("file_size", file.length().toString())
                    .put("encrypted", isEncrypted.toString())
                    .send(1)
            }

        } catch (e: Exception) {
            Verbose.debugE("Failed to notify upload orchestrator: ${e.message ?: e.toString()}", Verbose.LogTag.SCREEN_RECORDING)
        }
    }

    /**
     * Sets the latency offset used for frame selection during video encoding.
     *
     * The frame scheduler receives a pending request that covers the frames falling
     * into the delay between session start and recording start.
     *
     * @param latencyMs Delay in milliseconds between session start and recording start.
     *                  Example: If session triggered at 0s and recording starts at 1s,
     *                  pass 1000ms.
     */
    fun setRecordingOffset(latencyMs: Long) {
        // Does nothing before a scheduler exists or when the latency is zero or less, so this must
        // be called after initializeRecording has started the scheduler.
        val limiter = frameScheduler
        if (limiter != null && latencyMs > 0) {
            var frameLimiter: FrameProcessor? = null
            var telemetryClient: SessionClock?
            // Get frame limiter and telemetry client for timestamp emission
            try {
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE = RecordingComponents(
                        ScreenshotModule.getInstance(),
                        ScreenActionModule.getInstance()
                    )
                }
                val sdkComponents = RecordingComponents.INSTANCE!!
                frameLimiter = sdkComponents.getFrameProcessor()
                telemetryClient = sdkComponents.getSessionClock()
            } catch (e: Exception) {
                // telemetryClient is null on any exception here. frameLimiter is null only if the
                // failure came before it was read, so either callback below may be missing.
                telemetryClient = null
            }
            // Timestamp callbacks, when the components are available
            val captureTimeListener = frameLimiter?.let { limiterRef ->
                FrameSink { elapsedMs ->
                    limiterRef.recordFrame(elapsedMs)
                }
            }

            val elapsedRealtimeQuery = telemetryClient?.let { client ->
                RecordingTimeMapper { timestampMs ->
                    client.getElapsedMillisSince(timestampMs)
                }
            }
            // Skip the frames covered by the latency, counted from the recording's virtual start
            val frameDurationMs = limiter.frameDelayMillis
            // With frameDelayMillis 100 and a latency of 250 ms, the ceiling division (250 + 99) /
            // 100 gives 3 frames, while a latency of 50 gives 1. The start time is moved back by
            // the latency in nanoseconds, so 250 ms places it 250_000_000 ns before now.
            val deliveryState = FrameDeliveryState(
                AtomicInteger(
                    ((latencyMs + frameDurationMs - 1) / frameDurationMs).toInt().coerceAtLeast(1)
                ),
                AtomicLong(
                    SystemClock.elapsedRealtimeNanos() - latencyMs * 1_000_000L
                ),
                limiter.frameDelayNanos,
                captureTimeListener,
                elapsedRealtimeQuery
            )
            // A later call overwrites any request still pending here.
            limiter.pendingRequest.set(deliveryState)
        }
    }
}
