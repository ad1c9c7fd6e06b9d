/*
 * Lazily builds, caches and wires together the SDK's recording objects, then assembles and
 * installs the frame capture pipeline in start. The recording objects include the session tracker,
 * timeline pieces, gesture detectors, service handler, SDK starter and debug-log stack. Each
 * getter returns its cached field or builds the object, pulling dependencies from the other
 * getters. As a result, shared pieces such as EventBuffer, FragmentScreenTracker,
 * TimelineJsonBuilder and FloatValueHolder exist once per instance whichever getter runs first.
 * Only start and the two-argument getInstance are synchronized; the plain getters take no lock.
 */
package com.uxcam.internals

import android.os.Build
import com.uxcam.ServiceHandler
import com.uxcam.SessionConstants
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.internal.DefaultInternalApiFacade
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.tracker.ScreenActionTracker
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.di.ScreenshotModule

/**
 * Creates and caches the SDK's internal components and starts the capture pipeline.
 */
internal class RecordingComponents(
    val screenshotModule: ScreenshotModule,
    val screenActionModule: ScreenActionModule
) {

    /**
     * INSTANCE is a plain mutable field; getInstance never reads it and returns whatever
     * CoreModuleLocator.getModules() gives.
     */
    companion object {
        @JvmField
        var INSTANCE: RecordingComponents? = null

        @JvmStatic
        fun getInstance(): RecordingComponents {
            return CoreModuleLocator.getModules()
        }

        /** Builds the shared instance from the given modules on first use, then returns it. */
        @JvmStatic
        @Synchronized
        fun getInstance(screenshotDep: ScreenshotModule, screenActionDep: ScreenActionModule): RecordingComponents {
            // Synchronized, so concurrent first callers get one instance; once INSTANCE is set,
            // the modules passed by later callers are ignored.
            return INSTANCE ?: RecordingComponents(screenshotDep, screenActionDep).also { INSTANCE = it }
        }
    }

    /**
     * Each nullable field below caches the object its getter builds; null means it has not been
     * built yet.
     */
    private var sessionTracker: SessionTracker? = null
    var internalApi: DefaultInternalApiFacade? = null
    private var sessionInitializer: SessionInitializer? = null
    private var sdkStarter: SdkStarter? = null
    private var lifecycleManager: LifecycleManager? = null
    private var settingsStore: UXConfigHolder? = null
    var activityLifecycleTracker: ActivityLifecycleTracker? = null
    private var serviceHandler: ServiceHandler? = null
    /**
     * One holder shared by TimelineJsonBuilder and SessionTimeline; both getSessionRecorder and
     * getGestureDetectors create it before the builder.
     */
    private var timelineEndTime: FloatValueHolder? = null
    private var screenshotRecorder: SessionTimeline? = null
    private var cachedTimelineAccessor: TimelineAccessor? = null
    private var screenTaggingCoordinator: ScreenTaggingCoordinator? = null
    private var sessionDebugLog: SessionDebugLog? = null
    private var debugLogManager: DebugLogManager? = null
    private var debugLogUploadSource: DebugLogUploadSource? = null
    /**
     * Assigned only in start, so it is null until the pipeline has been started at least once.
     */
    var telemetry: EncodingTelemetry? = null
        private set
    private var sessionDataFlag: SessionDataFlag? = null
    private var windowCallbackInstaller: WindowCallbackInstaller? = null
    private var environmentProvider: EnvironmentDetector? = null
    private var screenshotCaptureController: ScreenshotController? = null
    private var screenTagger: ScreenTagger? = null
    private var fragmentScreenTracker: FragmentScreenTracker? = null
    private var uploadQueue: SessionUploadManager? = null
    private var gestureDetectors: GestureDetectors? = null
    private var sessionCoordinator: EventBuffer? = null
    private var fragmentDataHolder: FragmentDataHelper? = null
    private var gestureConfig: GestureStats? = null
    private var screenActionTracker: ScreenActionTracker? = null
    private var timelineJsonBuilder: TimelineJsonBuilder? = null
    private var sessionClock: SessionClock? = null
    private var frameProcessor: FrameProcessor? = null
    private var analyticsEventSink: AnalyticsEventSink? = null

    // Filled on first use by the callers that build them.
    var sessionEventEmitter: SessionEventEmitter? = null
    var fragmentResumeTracker: FragmentResumeTracker? = null
    var eventDispatcher: EventDispatcher? = null
    var debugLogUploader: DebugLogUploader? = null
    var verifyUrlBuilder: VerifyUrlBuilder? = null

    /**
     * Runs before the property initializers declared after it. Any exception, including the one
     * from !! when no application context is available, is logged and dropped, so construction
     * continues.
     */
    init {
        try {
            val applicationContext = Util.getApplicationContext()
            val frameCaptureModule = FrameCaptureModule.getInstance()
            MemoryManagementInitializer.initMemoryManagement(
                applicationContext!!,
                frameCaptureModule.getResourceManager(applicationContext)
            )
        } catch (e: Exception) {
            Verbose.debugW("Failed to initialize DataFlowFeatureFacade: " + e.message)
        }
    }

    private val fragmentDataHasher = Sha256Hasher()
    private val fragmentTreeUtils = FragmentTreeUtils
    /**
     * The factory receives this instance. The tracker is made on the first .value, which
     * getSessionRecorder and getGestureDetectors both cast to GestureTracker.
     */
    private val interactionTrackerLazy = lazy(ScreenActionFactory(this))
    /**
     * Chooses the logcat source by API level: ProcessLogcatSource on TIRAMISU and newer,
     * RuntimeLogcatSource below it.
     */
    val logcatParser = LogcatParser(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ProcessLogcatSource()
        } else {
            RuntimeLogcatSource()
        }
    )
    /**
     * lazy yields one value, so DebugLogUploadSource and SessionDebugLog below receive the same
     * DebugLogSettings instance.
     */
    private val debugLogSettingsLazy = lazy { DebugLogSettingsFactory.instance.invoke() as DebugLogSettings }
    /** Client that uploads the session's debug-log files. */
    val logUploadClientLazy = lazy { NetworkBridge().uploader }
    /**
     * Holds the current PipelineContext: start checks it and swaps in a new one, and
     * getScreenTaggingCoordinator passes its contextHandle on.
     */
    val pipelineHost = PipelineContextSwitcher()
    /** Holds the job of the session's periodic tick (PeriodicTaskLoop). */
    val tickJobLazy = lazy { JobHolderFactory.instance.invoke() }

    fun getFragmentDataHolder(): FragmentDataHelper {
        // FragmentDataHelper is used here as a value, so the cache always holds that one object.
        return fragmentDataHolder ?: FragmentDataHelper.also { fragmentDataHolder = it }
    }

    fun getDebugLogManager(): DebugLogManager {
        debugLogManager?.let { return it }
        val captor = getSessionDebugLog()
        val logEventQueue = LogEventQueue()
        val logEventWriter = LogEventWriter(logEventQueue)
        val debugLogReader = DebugLogReader(captor)
        // The reader wraps the shared SessionDebugLog. The sender gets its own new
        // DynamicLogLevelConfig and UploadTask, separate from the ones built in
        // getSessionDebugLog.
        return DebugLogManager(
            logEventQueue,
            logEventWriter,
            DebugLogSender(DynamicLogLevelConfig(), DebugLogSource(debugLogReader), UploadTask()),
            debugLogReader,
            DebugLogFormatter()
        ).also { debugLogManager = it }
    }

    fun getSessionDebugLog(): SessionDebugLog {
        val uploadTask = UploadTask()
        val logLevelConfig = DynamicLogLevelConfig()
        val filterFactory = DebugLogFilterFactory(logLevelConfig, uploadTask)
        var captor = sessionDebugLog
        if (captor == null) {
            // The upload source has its own cache field. It is built with the same lazily made
            // DebugLogSettings that the captor receives.
            var source = debugLogUploadSource
            if (source == null) {
                source = DebugLogUploadSource(debugLogSettingsLazy.value, NetworkBridge())
                debugLogUploadSource = source
            }
            val value = debugLogSettingsLazy.value
            captor = SessionDebugLog(filterFactory, source, value)
            sessionDebugLog = captor
        }
        return captor
    }

    fun getEnvironmentProvider(): EnvironmentProvider {
        return environmentProvider ?: EnvironmentDetector().also { environmentProvider = it }
    }

    fun getGestureConfig(): GestureStats {
        gestureConfig?.let { return it }
        // Reads the first three entries of gestureThresholds, so the array must hold at least
        // three. Entry 1 is divided by 1000, so 300 becomes 0.3f.
        val thresholds = DataModelConfig.gestureThresholds
        val minGesture = thresholds[0]
        val time = thresholds[1] / 1000.0f
        // Entry 2 is converted from millimetres to pixels for the current context, and toInt
        // truncates the fraction.
        val distance = Util.mmToPx(thresholds[2], Util.getCurrentApplicationContext()).toInt()
        Verbose.debugD("minGesture: $minGesture, time: $time, distance: $distance")
        return GestureStats(minGesture, time, distance).also { gestureConfig = it }
    }

    fun getScreenshotCaptureController(): ScreenshotController {
        screenshotCaptureController?.let { return it }
        // The WindowCallbackInstaller has its own cache field. Both it and the controller take a
        // state holder from screenshotModule.getScreenshotStateHolder().
        var stateTracker = windowCallbackInstaller
        if (stateTracker == null) {
            stateTracker = WindowCallbackInstaller(screenshotModule.getScreenshotStateHolder())
            windowCallbackInstaller = stateTracker
        }
        val stateHolder = screenshotModule.getScreenshotStateHolder()
        return ScreenshotController(stateTracker, stateHolder).also { screenshotCaptureController = it }
    }

    /**
     * fragmentDataHasher and fragmentTreeUtils are single per-instance objects, so every caller's
     * tracker works on the same hasher and tree helper.
     */
    fun getFragmentScreenTracker(): FragmentScreenTracker {
        fragmentScreenTracker?.let { return it }
        val hasher = fragmentDataHasher
        val treeUtils = fragmentTreeUtils
        // The ScreenTagger is cached separately and built on the settings store from
        // getSettingsStore.
        if (screenTagger == null) {
            screenTagger = ScreenTagger(getSettingsStore())
        }
        val tagger = screenTagger!!
        // A new tag state and repository are made here. Because the tracker is cached, this
        // happens once per instance.
        val fragmentTagState = FragmentTagState()
        val tagRepository = ScreenTagRepository(fragmentTagState)
        return FragmentScreenTracker(hasher, treeUtils, tagger, tagRepository).also { fragmentScreenTracker = it }
    }

    fun getScreenTaggingCoordinator(): ScreenTaggingCoordinator {
        if (screenTaggingCoordinator == null) {
            // getGestureDetectors builds the whole GestureDetectors graph on first use. That graph
            // is then handed over as the capture service.
            val captureService = getGestureDetectors()
            val tracker = getSessionTracker()
            val uploadOrchestrator = EventBuilder()
            // The coordinator receives the pipeline host's contextHandle, not a particular
            // PipelineContext.
            val teardownCallback = pipelineHost.contextHandle
            screenTaggingCoordinator = ScreenTaggingCoordinator(captureService, tracker, uploadOrchestrator, teardownCallback)
        }
        return screenTaggingCoordinator!!
    }

    /**
     * The null checks below repeat those in getGestureDetectors. Whichever getter runs first
     * creates TimelineAccessor, TimelineJsonBuilder, FloatValueHolder and AnalyticsEventSink, and
     * the other getter reuses them.
     */
    fun getSessionRecorder(): ServiceHandler {
        if (serviceHandler == null) {
            val collector = getEnvironmentProvider()
            val parser = logcatParser
            // SessionTimeline is cached in screenshotRecorder, so its parts are assembled only on
            // the first call.
            if (screenshotRecorder == null) {
                val coordinator = getSessionCoordinator()
                if (cachedTimelineAccessor == null) {
                    cachedTimelineAccessor = TimelineAccessor(getSessionCoordinator())
                }
                val timelineAccessor = cachedTimelineAccessor!!
                if (timelineJsonBuilder == null) {
                    val builderCoordinator = getSessionCoordinator()
                    val dataFlag = getSessionDataFlag()
                    val screenTracker = getFragmentScreenTracker()
                    // Created before the JSON builder so the builder and SessionTimeline are
                    // handed the same holder.
                    if (timelineEndTime == null) {
                        timelineEndTime = FloatValueHolder()
                    }
                    timelineJsonBuilder = TimelineJsonBuilder(builderCoordinator, dataFlag, screenTracker, timelineEndTime!!)
                }
                val jsonBuilder = timelineJsonBuilder!!
                // Whichever getter built TimelineJsonBuilder also set timelineEndTime, so
                // SessionTimeline receives the builder's holder here.
                if (timelineEndTime == null) {
                    timelineEndTime = FloatValueHolder()
                }
                val stateTracker = timelineEndTime!!
                val frameLimiter = getFrameProcessor()
                val screenTracker = getFragmentScreenTracker()
                screenshotRecorder = SessionTimeline(coordinator, timelineAccessor, jsonBuilder, stateTracker, frameLimiter, screenTracker)
            }
            val recorder = screenshotRecorder!!
            // The bundler combines the environment provider, the logcat parser and the session
            // timeline.
            val bundler = SessionBundler(collector, parser, recorder)
            val coordinator = getSessionCoordinator()
            val settings = getSettingsStore()
            val screenTracker = getFragmentScreenTracker()
            // getGestureDetectors is called only for its side effect of building
            // GestureDetectors and its shared parts before the queue exists; its result is
            // ignored.
            if (uploadQueue == null) {
                getGestureDetectors()
                uploadQueue = SessionUploadManager.getInstance()
            }
            uploadQueue!!
            if (analyticsEventSink == null) {
                analyticsEventSink = AnalyticsEventSink(getSessionCoordinator())
            }
            val eventSink = analyticsEventSink!!
            val interactionTracker = interactionTrackerLazy.value as GestureTracker
            // The handler is cached, so the bundler, event sink and interaction tracker above are
            // built once per instance.
            serviceHandler = ServiceHandler(bundler, coordinator, settings, screenTracker, eventSink, interactionTracker)
        }
        return serviceHandler!!
    }

    fun getSessionClock(): SessionClock {
        return sessionClock ?: SessionClock().also { sessionClock = it }
    }

    fun getSessionTracker(): SessionTracker {
        return sessionTracker ?: SessionTracker().also { sessionTracker = it }
    }

    fun getSessionDataFlag(): SessionDataFlag {
        return sessionDataFlag ?: SessionDataFlag().also { sessionDataFlag = it }
    }

    /**
     * Returns the cached GestureDetectors as a TimelineHandler. Dependencies that getSessionRecorder
     * has not yet made are created and cached here.
     */
    fun getGestureDetectors(): TimelineHandler {
        if (gestureDetectors == null) {
            val coordinator = getSessionCoordinator()
            if (cachedTimelineAccessor == null) {
                cachedTimelineAccessor = TimelineAccessor(getSessionCoordinator())
            }
            val timelineAccessor = cachedTimelineAccessor!!
            val screenTracker = getFragmentScreenTracker()
            val occlusionRulesRepository = screenshotModule.getOcclusionRulesRepository()
            val screenshotStateHolder = screenshotModule.getScreenshotStateHolder()
            // This orchestrator is a new, uncached instance, separate from the one getScreenTaggingCoordinator
            // creates.
            val uploadOrchestrator = EventBuilder()
            val gestureStats = getGestureConfig()
            val interactionTracker = interactionTrackerLazy.value as GestureTracker
            // Cached and built from SessionConstants.framework with the views repository from
            // screenActionModule.
            if (screenActionTracker == null) {
                screenActionTracker = ScreenActionTracker(
                    SessionConstants.framework,
                    screenActionModule.getScreenActionViewsRepository()
                )
            }
            val actionTracker = screenActionTracker!!
            if (timelineJsonBuilder == null) {
                val builderCoordinator = getSessionCoordinator()
                val dataFlag = getSessionDataFlag()
                val builderScreenTracker = getFragmentScreenTracker()
                if (timelineEndTime == null) {
                    timelineEndTime = FloatValueHolder()
                }
                timelineJsonBuilder = TimelineJsonBuilder(builderCoordinator, dataFlag, builderScreenTracker, timelineEndTime!!)
            }
            val jsonBuilder = timelineJsonBuilder!!
            if (analyticsEventSink == null) {
                analyticsEventSink = AnalyticsEventSink(getSessionCoordinator())
            }
            val eventSink = analyticsEventSink!!
            // Every shared argument is the cached instance, so GestureDetectors and ServiceHandler
            // share the same EventBuffer, TimelineAccessor, FragmentScreenTracker,
            // TimelineJsonBuilder and AnalyticsEventSink. Those shared arguments are the
            // EventBuffer, TimelineAccessor, FragmentScreenTracker, TimelineJsonBuilder and
            // AnalyticsEventSink.
            gestureDetectors = GestureDetectors(
                coordinator,
                timelineAccessor,
                screenTracker,
                occlusionRulesRepository,
                screenshotStateHolder,
                uploadOrchestrator,
                gestureStats,
                interactionTracker,
                actionTracker,
                jsonBuilder,
                eventSink
            )
        }
        return gestureDetectors!!
    }

    fun getSessionCoordinator(): EventBuffer {
        // EventBuffer is the common store. TimelineAccessor, TimelineJsonBuilder,
        // AnalyticsEventSink, SessionTimeline, ServiceHandler and GestureDetectors all take this
        // instance.
        return sessionCoordinator ?: EventBuffer().also { sessionCoordinator = it }
    }

    /** The session's timeline store; the same object as getSessionCoordinator(). */
    fun getTimeProvider(): EventBuffer = getSessionCoordinator()

    /**
     * ActivityLifecycleTracker and LifecycleManager are null-checked twice so SessionInitializer
     * and SdkStarter always get the same instances.
     */
    fun getSdkStarter(): SdkStarter {
        if (sdkStarter == null) {
            val tracker = getSessionTracker()
            val applicationContext = Util.getApplicationContext()
            val settings = getSettingsStore()
            if (activityLifecycleTracker == null) {
                activityLifecycleTracker = ActivityLifecycleTracker(getSessionTracker(), getFragmentDataHolder(), getFragmentScreenTracker())
            }
            val lifecycleTracker = activityLifecycleTracker!!
            val dataHolder = getFragmentDataHolder()
            val screenTracker = getFragmentScreenTracker()
            val collector = getEnvironmentProvider()
            if (sessionInitializer == null) {
                val initializerTracker = getSessionTracker()
                val initializerContext = Util.getApplicationContext()
                if (activityLifecycleTracker == null) {
                    activityLifecycleTracker = ActivityLifecycleTracker(getSessionTracker(), getFragmentDataHolder(), getFragmentScreenTracker())
                }
                val initializerLifecycleTracker = activityLifecycleTracker!!
                // Calling getSessionRecorder here means the first getSdkStarter builds the whole
                // recording graph, including GestureDetectors.
                val handler = getSessionRecorder()
                if (lifecycleManager == null) {
                    val manager = LifecycleManager()
                    lifecycleManager = manager
                    // FlagHolder.enabled is set from the new manager's initial state: true only if
                    // that state is Running. This class sets it only when the manager is created.
                    FlagHolder.enabled = manager.state.value is Running
                }
                val manager = lifecycleManager!!
                sessionInitializer = SessionInitializer(initializerTracker, initializerContext, initializerLifecycleTracker, handler, manager)
            }
            val initializer = sessionInitializer!!
            if (lifecycleManager == null) {
                val manager = LifecycleManager()
                lifecycleManager = manager
                FlagHolder.enabled = manager.state.value is Running
            }
            val manager = lifecycleManager!!
            sdkStarter = SdkStarter(tracker, applicationContext, settings, lifecycleTracker, dataHolder, screenTracker, collector, initializer, manager)
        }
        return sdkStarter!!
    }

    fun getSettingsStore(): UXConfigHolder {
        return settingsStore ?: UXConfigHolder().also { settingsStore = it }
    }

    fun getFrameProcessor(): FrameProcessor {
        // start later overwrites this processor's frameDuration from the configured frame rate.
        return frameProcessor ?: FrameProcessor(getSessionClock()).also { frameProcessor = it }
    }

    @Synchronized
    fun start(telemetry: EncodingTelemetry, config: FramePipelineConfig, isSoftRestart: Boolean) {
        // The method is synchronized, so two concurrent calls cannot both pass this guard. Once a
        // context is installed, only a soft restart rebuilds and replaces the pipeline.
        if (pipelineHost.currentContext.get() != null && !isSoftRestart) {
            return
        }
        // The session tracker's resumeTime becomes the new pipeline's time offset.
        val offset = getSessionTracker().resumeTime
        this.telemetry = telemetry
        try {
            val frameLimiter = getFrameProcessor()
            val frameRate = config.frameRate
            if (frameRate > 0) {
                // A frame rate of 10 gives 100 ms, and 30 gives 33 ms because of integer division.
                // Any rate above 1000 yields 0, which is raised to 1 ms. A rate of zero or below
                // leaves the previous duration in place.
                frameLimiter.frameDuration = (1000L / frameRate).coerceAtLeast(1L)
            }
        } catch (t: Throwable) {
            // Frame rate tuning is optional; the pipeline still starts without it
        }
        // A single ScreenContextTracker is shared by the capturer and the PipelineContext.
        val screenContextTracker = ScreenContextTracker(getFragmentScreenTracker(), getSessionTracker())
        val frameCapturer = FrameCapturer(screenContextTracker, getSessionTracker(), telemetry, config)
        val frameTransformer = FrameTransformer(config, telemetry)
        // PipelineOutput combines the capturer and the transformer into the processing step.
        val processingStep = PipelineOutput(frameCapturer, frameTransformer, config, telemetry)
        val pipeline = PipelineContext(screenContextTracker, frameCapturer, processingStep, config, offset)
        // A context that is already closed is installed without being marked ready.
        if (!pipeline.closed) {
            pipeline.isReady = true
        }

        // The guard at the top of start reads pipelineHost.currentContext, so later calls that are
        // not soft restarts return early.
        pipelineHost.swapContext(pipeline)
    }
}
