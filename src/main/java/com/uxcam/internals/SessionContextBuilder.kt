/*
 * Gathers environment, device, app, network and pending-data details into a VerificationContext
 * for session verification. createSessionRequest describes a new session using recorded counts
 * from UXCamPreferences. createStageRequest takes a caller's SessionInfo and moves it to REVERIFY.
 * Both use the same get*Info helpers, the same connectivity check and the lazily built
 * PendingCounter. Device and app state is read afresh on each call.
 */
package com.uxcam.internals

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.env.Environment
import com.uxcam.screenaction.utils.Connectivity
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.utils.DeviceInfo
import java.util.TimeZone

/**
 * Builds VerificationContext with all required data for session verification
 */
internal class SessionContextBuilder(
    val context: Context,
    uxConfigRepository: UXConfigHolder,
    val defaultEnvironmentProvider: EnvironmentProvider,
    fileRootUrl: String,
    val remoteConfig: PendingCounter?,
) {
    /**
     * Built on first use: remoteConfig, or without one a counter over the sessions on disk.
     */
    val configLazy = lazy(ConfigRepositoryProviderLambda(this))

    /**
     * Creates complete verification request for initial session start
     */
    fun createSessionRequest(trigger: SessionTrigger): VerificationContext {
        // createStageRequest calls these same three helpers.
        val environment = getEnvironmentInfo()
        val deviceInfo = getDeviceInfo()
        val appInfo = getAppInfo()

        // Get session counters from SharedPreferences
        val sharedPreferences: SharedPreferences? =
            context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
        // A missing preferences file or key counts as 0, so a fresh install reports 0 recorded
        // sessions and 0 recorded videos.
        val recordedSessionCount = sharedPreferences?.getInt("recorded_session_count", 0) ?: 0
        val recordedVideoCount = sharedPreferences?.getInt("recorded_video_count", 0) ?: 0

        // The backend id is not yet known, so it is null and the stage is NEW. The
        // pending-on-device fields are 0 here, because the pending totals travel separately in
        // PendingCounts.
        val session = SessionInfo(
            backendSessionId = null,
            sessionStage = SessionStage.NEW,
            sessionsPendingOnDevice = 0,
            videosPendingOnDevice = 0,
            sessionsRecordedOnDevice = recordedSessionCount,
            videosRecordedOnDevice = recordedVideoCount
        )


        // Checked in order: no connection gives DISCONNECTED, then isConnectedMobile true gives
        // METERED, and any other connection gives CONNECTED.
        val networkStatus = when {
            !Connectivity.isConnected(context, true) -> NetworkStatus.DISCONNECTED
            Connectivity.isConnectedMobile(context) -> NetworkStatus.METERED
            else -> NetworkStatus.CONNECTED
        }

        // Pending data counts, refreshed before each read
        val config = configLazy.value!!
        // If the lazy value or any of the three counts is null, the !! operators throw
        // NullPointerException, so the context is never built with a missing count.
        config.refresh()
        val sessions = config.sessions
        config.refresh()
        val videos = config.videos
        config.refresh()
        val debugLogs = config.debugLogs
        // Example: 2 sessions, 1 video and 0 debug logs pending give PendingCounts(2, 1, 0), in
        // that argument order.
        val pendingCounts = PendingCounts(
            sessions!!,
            videos!!,
            debugLogs!!
        )

        // forceRefresh (an initial request) is true only for ManualTrigger or NewSession triggers.
        return VerificationContext(
            environment = environment,
            deviceInfo = deviceInfo,
            appInfo = appInfo,
            sessionInfo = session,
            networkStatus = networkStatus,
            pendingCounts = pendingCounts,
            forceRefresh = trigger is ManualTrigger || trigger is NewSession
        )
    }

    /**
     * Creates stage edge verification request
     */
    fun createStageRequest(sessionInfo: SessionInfo): VerificationContext {

        // A session already in REVERIFY is used as is. Any other stage gets a copy with only
        // sessionStage changed, so the caller's object is not modified here.
        val updatedSessionInfo = if (sessionInfo.sessionStage == SessionStage.REVERIFY) {
            sessionInfo
        } else {
            sessionInfo.copy(sessionStage = SessionStage.REVERIFY)
        }

        val environment = getEnvironmentInfo()
        val deviceInfo = getDeviceInfo()
        val appInfo = getAppInfo()


        // Same check and order as in createSessionRequest.
        val networkStatus = when {
            !Connectivity.isConnected(context, true) -> NetworkStatus.DISCONNECTED
            Connectivity.isConnectedMobile(context) -> NetworkStatus.METERED
            else -> NetworkStatus.CONNECTED
        }

        // Pending data counts, refreshed before each read
        val os = configLazy.value!!
        // Same refresh-then-read sequence, with the same NullPointerException on a null counter or
        // count.
        os.refresh()
        val sessions = os.sessions
        os.refresh()
        val videos = os.videos
        os.refresh()
        val debugLogs = os.debugLogs
        val pendingCounts = PendingCounts(
            sessions!!,
            videos!!,
            debugLogs!!
        )

        // Unlike createSessionRequest, stage requests always set forceRefresh to true.
        return VerificationContext(
            environment = environment,
            deviceInfo = deviceInfo,
            appInfo = appInfo,
            sessionInfo = updatedSessionInfo,  // Use updated session with new stage
            networkStatus = networkStatus,
            pendingCounts = pendingCounts,
            forceRefresh = true
        )
    }

    fun getEnvironmentInfo(): EnvironmentInfo {
        // Precondition: defaultEnvironmentProvider must be an EnvironmentDetector; any other
        // provider makes this cast throw ClassCastException.
        val environmentDetector = defaultEnvironmentProvider as EnvironmentDetector
        val detectedEnv = environmentDetector.detectEnvironment(context)

        // RELEASE, BETA and ALPHA map to PRODUCTION, STAGING and DEVELOPMENT; every other result
        // becomes CUSTOM.
        val environmentType = when (detectedEnv) {
            Environment.RELEASE -> EnvironmentType.PRODUCTION
            Environment.BETA -> EnvironmentType.STAGING
            Environment.ALPHA -> EnvironmentType.DEVELOPMENT
            else -> EnvironmentType.CUSTOM
        }

        return EnvironmentInfo(environmentType)
    }

    fun getDeviceInfo(): DeviceDetails {
        val deviceId = DeviceInfo.generateUniqueId(context)
        val deviceType = DeviceInfo.getDeviceType(context)
        val model = Build.MODEL
        val osVersion = Build.VERSION.RELEASE

        // Get screen resolution
        val displayMetrics = context.resources.displayMetrics
        // Width comes first: a 1080 by 2400 pixel display gives "1080x2400".
        val screenResolution = "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"

        val timezone = TimeZone.getDefault().id

        return DeviceDetails(
            deviceId = deviceId,
            deviceType = deviceType,
            deviceModel = model,
            osVersion = osVersion,
            screenResolution = screenResolution,
            timezone = timezone
        )
    }

    fun getAppInfo(): AppInfo {

        // Only the first element of the returned pair is used, as the version name.
        val appVersionPair = Util.getApplicationVersionName(context)
        val packageName = Util.getApplicationPackageName(context, null)

        val versionName = appVersionPair.first
        val buildId = DataModelConfig.buildIdentifier
        // The probes run in this order and the first class found wins. An app that bundles both
        // React Native and Flutter classes reports react-native, and an app with none of these
        // classes reports native.
        val framework = try {
            // Check for React Native
            Class.forName("com.facebook.react.ReactApplication")
            "react-native"
        } catch (e: ClassNotFoundException) {
            try {
                // Check for Flutter
                Class.forName("io.flutter.embedding.engine.FlutterEngine")
                "flutter"
            } catch (e: ClassNotFoundException) {
                try {
                    // Check for Cordova
                    Class.forName("org.apache.cordova.CordovaActivity")
                    "cordova"
                } catch (e: ClassNotFoundException) {
                    try {
                        // Check for Xamarin
                        Class.forName("mono.android.Runtime")
                        "xamarin"
                    } catch (e: ClassNotFoundException) {
                        "native"
                    }
                }
            }
        }

        return AppInfo(
            packageName = packageName,
            appVersion = versionName,
            buildIdentifier = buildId,
            frameworkType = framework
        )
    }
}
