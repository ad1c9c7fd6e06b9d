/*
 * Starts recording sessions and gates when they may begin. The public start methods merge a
 * UXConfig, make sure an app key is set, reset the session tracker and pass a SessionTrigger to
 * startWithTrigger, which runs SessionOperations.start on an IO coroutine. handleSessionEvent then
 * acts on the outcome: it runs a SessionStartTask on success, writes a failure code into
 * sessionRepository.sdkState, or waits for foreground when a start is skipped in the background.
 * The invoke operator is the automatic path used by activity tracking: it checks sdkState,
 * recording, background, killed-key and opt-out values before picking a trigger, then syncs the
 * user id and a pending opt-out request with the "UXCamPreferences" preferences. beginSession sets
 * up or reuses the video pipeline on the shared RecordingComponents before it registers the
 * session.
 */
package com.uxcam.internals

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import com.uxcam.ErrorFormatter
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.datamodel.UXConfig
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.capture.FrameCaptureFeatureFlags
import com.uxcam.screenshot.di.ScreenshotModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Shared by every start path. sessionRepository.sdkState carries the gate values: 3 stops invoke
 * from starting, 1 is set by a KEY_IN_USE failure, and 2 is set by any other failure.
 */
internal class SdkStarter(
    val sessionRepository: SessionTracker,
    application: Application?,
    val uxConfigRepository: UXConfigHolder,
    activityStartTasks: ActivityCallbackSource,
    private val fragmentUtils: FragmentDataHelper,
    private val screenTagManager: FragmentScreenTracker,
    val defaultEnvironmentProvider: EnvironmentProvider,
    val sessionInitializer: SessionInitializer,
    val lifecycleManager: LifecycleManager,
) : SessionStarter {

    /**
     * May be null; each preference read and tracker registration below checks it, so with a null
     * application those steps are skipped.
     */
    val appContext: Context? = application
    val sessionState: SessionOperations? = null
    val existingStopGateway: SessionStopGateway? = null
    val existingCancelGateway: CancelGateway? = null
    val autoStartEnabled = true
    val lifecycleObserver = SessionStateResolver(lifecycleManager)

    /**
     * Built on the first read of sessionOperations, using a factory given this starter, so no
     * session manager exists until a start or getSessionState needs one.
     */
    val sessionOperationsLazy = lazy(SessionManagerFactory(this))

    /**
     * Like sessionOperationsLazy, the stop gateway is only created when stopGateway is first read.
     */
    val stopGatewayLazy = lazy(SessionStopGatewayProvider(this))

    val stopGateway: SessionStopGateway by stopGatewayLazy
    val sessionOperations: SessionOperations by sessionOperationsLazy
    val cancelGatewayLazy = lazy(CancelGatewayFactory(this))
    /**
     * Every start and each follow-up task in handleSessionEvent is launched here, so the start
     * methods return before the session start has run.
     */
    val ioScope = CoroutineScope(Dispatchers.IO)

    /** The SessionManager that runs this starter's session starts. */
    fun getSessionState(): SessionManager = sessionOperations as SessionManager

    /**
     * Falls back to Util.getAppKeyString only when no key is set, so a key that was passed in
     * wins. It also turns sdkState 2, which a non-key-in-use failure sets, back to 0 so a retry is
     * allowed. States 1 and 3 are left as they are.
     */
    fun ensureAppKey() {
        if (uxConfigRepository.config.appKey == null) {
            uxConfigRepository.setAppKey(Util.getAppKeyString(appContext))
        }

        if (sessionRepository.sdkState == 2){
            sessionRepository.sdkState = 0
        }
        Verbose.debugW("App key is " + uxConfigRepository.config.appKey)
    }

    /**
     * The config is merged first so that ensureAppKey checks the key after the merge. The tracker
     * is then reset and the start is made with checkAppKey set to true. Exceptions are logged and
     * not rethrown.
     */
    fun startWithConfiguration(config: UXConfig) {
        try {
            applyConfig(config)
            ensureAppKey()
            sessionRepository.reset()

            startWithTrigger(ManualTrigger(config, null, null), true)
        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to start with configuration: ")))
        }
    }

    /**
     * A null key is still passed to setAppKey; ensureAppKey then fills it in from the context when
     * it is null.
     */
    fun startWithKey(key: String?) {
        try {
            uxConfigRepository.setAppKey(key)
            ensureAppKey()
            sessionRepository.reset()

            startWithTrigger(ManualTrigger(uxConfigRepository.config, null, null), true)
        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to start with key: ")))
        }
    }

    @Synchronized
    operator fun invoke(isStart: Boolean) {
        Verbose.i("validateAndStartVerification called with manual=$isStart", Verbose.LogTag.SESSION)

        // Once sdkState is 3, because no key was configured or a start threw, invoke stops trying
        // to start; ensureAppKey does not clear 3.
        val startAllowed = sessionRepository.sdkState != 3
        val multiSessionRecordStatus = uxConfigRepository.config.multiSessionRecordStatus

        // The stored status becomes DISABLED, but the local copy keeps DISABLED_BUT_NOT_STARTED.
        // So the first call can still start with isStart false, while later calls start only when
        // isStart is true.
        if (multiSessionRecordStatus ==
            UXConfig.MultiSessionRecordStatus.DISABLED_BUT_NOT_STARTED) {
            uxConfigRepository.config.multiSessionRecordStatus =
                UXConfig.MultiSessionRecordStatus.DISABLED
        }

        Verbose.debugD(
            "UXCamStarterImplV2 validateAndStartVerification sessionRepository.recording():  " + sessionRepository.recording,
            Verbose.LogTag.VERIFY
        )

        // The start block runs only when nothing is recording, starts are allowed and the tracker
        // is not marked backgrounded. The user-id and opt-out sync below run in every case.
        if (!sessionRepository.recording && startAllowed && !sessionRepository.backgrounded) {
            val preferences = appContext?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            val killedApp = if (preferences == null) "" else preferences.getString("killed_app_key", null)
            val appKey = uxConfigRepository.config.appKey

            // If the configured key matches the stored killed key, ignoring case, no start is
            // attempted at all.
            if (appKey != null && appKey.isNotEmpty() && appKey.equals(killedApp, ignoreCase = true)) {
                Verbose.debugD("App key is killed")
            } else {
                val recordStatus = multiSessionRecordStatus!!
                try {
                    // For example, status DISABLED with isStart false gives false, so no start is
                    // made and the tracker is marked backgrounded below.
                    val continueWithStart =
                        recordStatus == UXConfig.MultiSessionRecordStatus.ENABLED ||
                        recordStatus == UXConfig.MultiSessionRecordStatus.DISABLED_BUT_NOT_STARTED ||
                        isStart

                    // Runs before keyNotInUse is read, so a stale sdkState 2 is cleared and a
                    // missing key is filled in before this attempt.
                    ensureAppKey()

                    val optOutPreferences = appContext?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                    // This reads the opt-out flag before the optOutRequest sync at the end of
                    // invoke, so a new request only takes effect on the next call.
                    val optOutStatus = optOutPreferences != null && optOutPreferences.getBoolean(
                        "opt_out",
                        false
                    )
                    if (optOutStatus) Verbose.debugD(" : Opt out status TRUE")

                    // A KEY_IN_USE failure leaves sdkState at 1, and ensureAppKey does not clear
                    // that value, so automatic starts stay blocked.
                    val keyNotInUse = sessionRepository.sdkState != 1

                    // beginSession sets started back to false after a session is registered.
                    if (!optOutStatus && !sessionRepository.started.get() && keyNotInUse && continueWithStart) {

                        if (uxConfigRepository.config.appKey != null && uxConfigRepository.config.appKey.isNotEmpty()) {
                            // The shared RecordingComponents are created on first need from the
                            // two module singletons. beginSession makes the same check.
                            if (RecordingComponents.INSTANCE == null) {
                                RecordingComponents.INSTANCE = RecordingComponents(
                                    ScreenshotModule.getInstance(),
                                    ScreenActionModule.getInstance()
                                )
                            }
                            val recordingComponents = RecordingComponents.INSTANCE!!
                            // Start with an empty action log
                            recordingComponents.logcatParser.entries = JSONArray()

                            // A manual call uses the current config. ENABLED multi-session uses
                            // ForegroundResume, which startWithTrigger treats as idle. Anything
                            // else, such as DISABLED_BUT_NOT_STARTED on the first call, uses
                            // InternalTrigger.
                            val trigger: SessionTrigger = when {
                                isStart -> ManualTrigger(uxConfigRepository.config, null, null)
                                recordStatus == UXConfig.MultiSessionRecordStatus.ENABLED -> ForegroundResume
                                else -> InternalTrigger()
                            }
                            // The key check is skipped because the key was just checked to be
                            // non-empty.
                            startWithTrigger(
                                trigger,
                                false
                            )
                        } else {
                            Verbose.e(
                                "UXCam app key is not configured. Please call UXCam.startWithConfiguration() with a valid app key.",
                                Verbose.LogTag.SESSION
                            )
                            sessionRepository.sdkState = 3
                        }

                    } else if (!continueWithStart) {
                        sessionRepository.backgrounded = true
                    }
                } catch (e: Exception) {
                    Verbose.e(ErrorFormatter.format(e, StringBuilder("UXCamStarterImplV2 Exception while starting UXCam :")))
                    // Any exception during the start attempt blocks further automatic starts, the
                    // same way a missing key does.
                    sessionRepository.sdkState = 3
                    e.printStackTrace()
                }
            }
        }

        try {
            // A user id that is set is saved to preferences. Otherwise the saved "user_id" is
            // loaded back into the store, so the id carries over from earlier runs.
            val userId = sessionRepository.userPropertyStore.id
            if (userId != null) {
                val preferencesStore = PreferencesStore(appContext)
                preferencesStore.putString("user_id", userId)
            } else {
                val user = sessionRepository.userPropertyStore

                val userPreferences = appContext?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                user.id = if (userPreferences == null) "" else userPreferences.getString("user_id", null)
                sessionRepository.userPropertyStore = user
            }
        } catch (e: Exception) {
            Verbose.debugW(ErrorFormatter.format(e, StringBuilder("Failed to initialize user: ")))
        }

        try {
            // A request of 1 or 0 is written as opt_out true or false and then reset to -1, so it
            // is applied once. Any other value leaves the stored preference unchanged.
            when (DataModelConfig.optOutRequest) {
                1 -> {
                    val preferencesStore = PreferencesStore(appContext)
                    preferencesStore.putBoolean("opt_out", true)
                    DataModelConfig.optOutRequest = -1
                }
                0 -> {
                    val preferencesStore = PreferencesStore(appContext)
                    preferencesStore.putBoolean("opt_out", false)
                    DataModelConfig.optOutRequest = -1
                }
            }
        } catch (e: Exception) {
            Verbose.debugW(ErrorFormatter.format(e, StringBuilder("Failed to initialize opt-out status: ")))
        }
    }

    /**
     * Only ForegroundResume starts count as idle. With checkAppKey set, a null or empty key sets
     * sdkState to 3 and returns before any tracker is set up.
     */
    fun startWithTrigger(trigger: SessionTrigger, checkAppKey: Boolean) {
        val isIdle = trigger is ForegroundResume
        if (checkAppKey && (uxConfigRepository.config.appKey == null || uxConfigRepository.config.appKey.isEmpty())) {
            Verbose.e(
                "UXCam app key is not configured. Please call UXCam.startWithConfiguration() " +
                "with a valid app key.",
                Verbose.LogTag.SESSION
            )
            sessionRepository.sdkState = 3
            return
        }

        if (appContext != null) {
            try {
                // The safe cast means a context whose applicationContext is not an Application
                // skips foreground tracking without an error.
                val application = appContext.applicationContext as? Application
                application?.let { ForegroundStateTracker.registerTracker(it) }
            } catch (e: Exception) {
                Verbose.debugW(ErrorFormatter.format(e, StringBuilder("Failed to register ForegroundStateTracker: ")))
            }
        }

        appContext?.let { ButtonTracker.initialize(it) }

        ioScope.launch {
            // The outcome of start is handled on the same IO coroutine, after this method has
            // already returned.
            handleSessionEvent(this@SdkStarter, sessionOperations.start(trigger, isIdle))
        }
    }

    /**
     * The resumed flag makes sure the lifecycle callbacks are registered only once. The activity
     * passed in is reported straight away instead of waiting for its next lifecycle callback.
     */
    fun startActivityTracking(context: Activity) {
        if (!sessionRepository.resumed) {
            sessionRepository.resumed = true
            val lifecycleCallbacks = ActivityLifecycleCallbacks(
                sessionRepository,
                fragmentUtils,
                screenTagManager
            )
            sessionRepository.lifecycleCallbacks = lifecycleCallbacks
            ActivityTracker.handleActivityResumed(lifecycleCallbacks, context)
            context.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)

            ProcessLifecycleOwnerHelper.attach(sessionRepository)
        }

        // Runs invoke as a manual start on every call, even when tracking was already set up.
        this(true)
    }

    /**
     * Unlike the other start methods, this one does not call ensureAppKey or reset here. invoke,
     * reached through startActivityTracking, calls ensureAppKey inside its start block.
     */
    fun startCrossPlatform(context: Activity, config: UXConfig) {
        try {
            applyConfig(config)
            startActivityTracking(context)
        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to start cross-platform configuration: ")))
        }
    }

    /**
     * Works like startWithConfiguration, but the activity rides in the ManualTrigger, and
     * handleSessionEvent passes it on to SessionStartTask.
     */
    fun startWithActivity(config: UXConfig, activity: Activity?) {
        try {
            applyConfig(config)
            ensureAppKey()

            sessionRepository.reset()

            startWithTrigger(ManualTrigger(config, null, activity), true)
        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to start with configuration and activity: ")))
        }
    }

    fun startWithKeyAndActivity(activity: Activity?, key: String?) {
        try {
            uxConfigRepository.setAppKey(key)
            ensureAppKey()
            sessionRepository.reset()

            startWithTrigger(
                ManualTrigger(
                    uxConfigRepository.config,
                    null,
                    activity
                ),
                true
            )
        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to start with key and activity: ")))
        }
    }

    fun applyConfig(config: UXConfig) {
        // firstStart is captured before getInstance, so isColdStart is true only when this call
        // creates the tracker. launchStartTime is set only while it is still 0.
        val firstStart = AppLaunchTracker.instance == null
        AppLaunchTracker.getInstance().apply { if (launchStartTime == 0L) { launchStartTime = System.currentTimeMillis(); isColdStart = firstStart } }
        uxConfigRepository.config.apply(config)

        // This only turns the flag on; a later config with the option off does not clear it.
        if (config.isExperimentalForceQuitVideoRecoveryEnabled) {
            FeatureFlags.flagCache["crash_safe_video"] = true
            Verbose.i("Experimental force quit video recovery enabled", Verbose.LogTag.DEFAULT)
        }

        // The log lines read the merged config, but the screenshot settings below read the config
        // argument directly.
        val currentConfig = uxConfigRepository.config
        if (currentConfig.isAutomaticScreenNameTaggingEnabled) {
            Verbose.i("AutomaticScreenNameTagging has been enabled.", Verbose.LogTag.DEFAULT)
        }
        if (currentConfig.multiSessionRecordStatus == UXConfig.MultiSessionRecordStatus.ENABLED) {
            Verbose.i("MultiSessionRecord has been enabled.", Verbose.LogTag.DEFAULT)
        }
        if (currentConfig.isCrashHandlingEnabled) {
            Verbose.i("CrashHandling has been enabled.", Verbose.LogTag.DEFAULT)
            CrashHandler.install()
        }
        if (currentConfig.honorFlagSecure()) {
            Verbose.i("HonorFlagSecure has been enabled.", Verbose.LogTag.DEFAULT)
        }
        if (currentConfig.isImprovedScreenCaptureEnabled) {
            Verbose.i("ImprovedScreenCapture has been enabled.", Verbose.LogTag.DEFAULT)
        }
        val occlusions = currentConfig.occlusions
        if (occlusions != null && !occlusions.isEmpty()) {
            Verbose.i("Occlusion has been enabled.", Verbose.LogTag.DEFAULT)
        }
        if (currentConfig.environment != null) {
            Verbose.i("Environment: " + currentConfig.environment, Verbose.LogTag.DEFAULT)
        }

        val screenshotModule = ScreenshotModule.getInstance()

        screenshotModule.screenshotStateHolder.setIsImprovedScreenCaptureEnabledForCustomer(config.isImprovedScreenCaptureEnabled)

        config.occlusions.forEach { occlusion ->
            screenshotModule.occlusionRulesRepository.applyFromSdk(occlusion)
            // Matched by class name string. The text occlusion engine is initialized at most once
            // per process through the companion flag. A failed initialize leaves the flag false,
            // so the next applyConfig tries again.
            if (occlusion.javaClass.name == "com.uxcam.screenshot.model.UXCamAITextOcclusion") {
                FrameCaptureFeatureFlags.setEnabled("ai_text_occlusion", true)
                if (!textOcclusionInitialized) {
                    try {
                        ScreenshotModule.getInstance().textOcclusionEngine.initialize(appContext)
                        textOcclusionInitialized = true
                    } catch (e: Exception) {
                        Verbose.debugE(
                            ErrorFormatter.format(
                                e,
                                StringBuilder("Failed to initialize Text Occlusion Engine: ").append(e.message).append(": ")
                            )
                        )
                    }
                }
            }
        }

        screenshotModule.screenshotStateHolder.setHonorFlagSecure(config.honorFlagSecure())
    }

    /**
     * Each listener is called inside its own try, so one that throws does not stop the rest. A
     * null message is passed on as "Unknown error".
     */
    fun notifyVerificationFailed(message: String?) {
        for (listener in sessionRepository.listeners) {
            try {
                listener.onVerificationFailed(message ?: "Unknown error")
            } catch (e: Exception) {
                Verbose.debugW(ErrorFormatter.format(e, StringBuilder("Failed to notify verification listener: ")))
            }
        }
    }

    companion object {
        /**
         * Kept in the companion, so it is shared by all SdkStarter instances.
         */
        private var textOcclusionInitialized = false

        /**
         * Polls every 100 ms while the lifecycle state is Running or Verifying, and returns on any
         * other state or when the timeout runs out. For example, a timeout of 1000 ms allows about
         * ten polls.
         */
        suspend fun awaitSessionReady(starter: SdkStarter, timeoutMs: Long) {
            val start = System.currentTimeMillis()
            try {
                while (System.currentTimeMillis() - start < timeoutMs) {
                    val state = starter.lifecycleManager.state.value
                    if (state !is Running && state !is Verifying) break
                    delay(100)
                }
            } catch (e: Exception) {
                // Waiting is best effort; any failure simply ends the wait.
            }
        }

        /**
         * SuccessEvent starts the session task. FailureEvent records 1 for KEY_IN_USE and 2 for
         * any other reason, and ensureAppKey clears 2 on the next start. SkippedEvent and
         * InProgressEvent mostly just log.
         */
        fun handleSessionEvent(starter: SdkStarter, event: SessionEvent) {
            when (event) {
                is SuccessEvent -> {
                    val sessionContext = event.sessionContext
                    // Only manual triggers carry an activity; other triggers pass null to
                    // SessionStartTask.
                    val activity = (event.trigger as? ManualTrigger)?.activity
                    starter.ioScope.launch {
                        SessionStartTask(activity, sessionContext, starter).run()
                    }
                }
                is FailureEvent -> {
                    starter.sessionRepository.sdkState =
                        when (event.reason) {
                            FailureReason.KEY_IN_USE -> 1
                            else -> 2
                        }
                    starter.notifyVerificationFailed(event.message)
                }
                is SkippedEvent -> {
                    Verbose.i("Session start skipped: ${event.reason}", Verbose.LogTag.SESSION)
                    // Only a background skip that has a session context is retried once the app is
                    // in the foreground; other skip reasons are just logged.
                    if (event.reason == SkipReason.APP_IN_BACKGROUND) {
                        event.sessionContext?.let { sessionContext ->
                            starter.ioScope.launch {
                                starter.sessionInitializer.resumeWhenForegrounded(sessionContext)
                            }
                        }
                    }
                }
                is InProgressEvent -> {
                    Verbose.i("Session start already in progress", Verbose.LogTag.SESSION)
                }
            }
        }

        suspend fun beginSession(
            activity: Activity,
            sessionContext: SessionContext,
            starter: SdkStarter
        ) {
            // Gets or creates the same shared RecordingComponents that invoke uses.
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE = RecordingComponents(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                )
            }
            val recordingComponents = RecordingComponents.INSTANCE!!
            val videoConfig = sessionContext.videoConfig
            synchronized(recordingComponents) {
                // Uses the session's video config when there is one, otherwise the running
                // pipeline's config. With neither, return@synchronized leaves only the lock block,
                // so recording does not start but the session is still registered below.
                val videoPipeline = videoConfig?.let { config ->
                    val effectiveFps = config.fps.toInt().coerceAtLeast(1).coerceAtLeast(1)
                    val frameIntervalMs = if (effectiveFps > 0) (1000L / effectiveFps) else null
                    val recentInterval = frameIntervalMs ?: runCatching { DataModelConfig.frameIntervalMs }.getOrDefault(0L)
                    val finalDestInterval = if (recentInterval <= 0L) 1000L else recentInterval
                    val fastAccelerationBackoffMs = (finalDestInterval * 2).coerceIn(150L, 5000L)
                    FramePipelineConfig(maxAgeMs = fastAccelerationBackoffMs, bufferFormat = Bitmap.Config.RGB_565, width = config.width, height = config.height, frameRate = effectiveFps)
                } ?: recordingComponents.pipelineHost.currentContext.get()?.config
                ?: return@synchronized
                val currentPipelineFingerprint = recordingComponents.pipelineHost.currentContext.get()?.config
                // Uses equals, so a config taken from the running pipeline never forces a rebuild.
                // A new pipeline is built only when none exists or the config differs.
                val resolutionChanged = currentPipelineFingerprint != videoPipeline
                val needsNewPipeline = recordingComponents.pipelineHost.currentContext.get() == null || resolutionChanged

                // Reuses the existing telemetry object when there is one.
                recordingComponents.start(
                    recordingComponents.telemetry ?: EncodingTelemetry(),
                    videoPipeline,
                    needsNewPipeline
                )
            }

            // Registration and the activity phase run after recording has started. isSdkActive,
            // the started reset and the current session are set last, so invoke's started check
            // can pass again only after this point.
            starter.sessionOperations.registerSession(sessionContext)

            starter.sessionInitializer.runActivityPhase(sessionContext, activity)

            starter.sessionRepository.isSdkActive = true
            starter.sessionRepository.started.set(false)
            CurrentSessionHolder.current.set(sessionContext)
        }
    }
}
