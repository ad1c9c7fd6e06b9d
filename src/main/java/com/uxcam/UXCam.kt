package com.uxcam

import android.app.Activity
import android.view.View
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.datamodel.UXConfig
import com.uxcam.internals.CancelCause
import com.uxcam.internals.CancelGateway
import com.uxcam.internals.CoreModuleLocator
import com.uxcam.internals.PendingCounter
import com.uxcam.internals.PreferencesStore
import com.uxcam.internals.RestartSessionJob
import com.uxcam.internals.ScreenTagger
import com.uxcam.internals.SessionStateManager
import com.uxcam.internals.VerificationListener
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.viewocclusion.Source
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The SDK's public entry points. Each one hands the call to the part of the SDK that does the
 * work.
 */
object UXCam {
    private val scope = CoroutineScope(Dispatchers.IO)

    /** Starts recording with the given configuration (its app key is verified first). */
    @JvmStatic
    fun startWithConfiguration(config: UXConfig) {
        CoreModuleLocator.getModules().getSdkStarter().startWithConfiguration(config)
    }

    /** The start of a cross-platform host (React Native, Flutter...), once its activity is up. */
    @JvmStatic
    fun startWithConfigurationCrossPlatform(activity: Activity, config: UXConfig) {
        Util.setCurrentContext(activity)
        CoreModuleLocator.getModules().getSdkStarter().startCrossPlatform(activity, config)
    }

    /** Ends the running session as a manual stop; its recording is then uploaded. */
    @JvmStatic
    fun stopSessionAndUploadData() {
        val starter = CoreModuleLocator.getModules().getSdkStarter()
        scope.launch { starter.stopGateway.stopSession(true, "", false, null) }
    }

    /**
     * Ends the current session, if any, and starts a new one; after a manual stop this is the
     * way to record again.
     */
    @JvmStatic
    fun startNewSession() {
        val starter = CoreModuleLocator.getModules().getSdkStarter()
        scope.launch { RestartSessionJob(starter).run() }
    }

    /** Cancels the running session: the backend is told, and it is never uploaded. */
    @JvmStatic
    fun cancelCurrentSession() {
        val gateway = CoreModuleLocator.getModules().getSdkStarter().cancelGatewayLazy.value as CancelGateway
        scope.launch { gateway.cancelSession(CancelCause.ApiCallCause) }
    }

    /**
     * Lets the user leave the app once for up to breakMillis (to another app, such as the camera)
     * without ending the session: back within that time, the same session goes on.
     */
    @JvmStatic
    fun allowShortBreakForAnotherApp(breakMillis: Int) {
        CoreModuleLocator.getModules().getSessionTracker().startTime = breakMillis.toLong()
    }

    /** Names the current screen. */
    @JvmStatic
    fun tagScreenName(screenName: String) {
        ScreenTagger.tagScreen(screenName)
    }

    /**
     * Hides a view, such as a password field, in the recorded frames and keeps its text out of the
     * recorded gestures; with blockGestures the gestures on it are not recorded at all.
     */
    @JvmStatic
    fun occludeSensitiveView(view: View, blockGestures: Boolean) {
        ScreenshotModule.getInstance().sensitiveViewRegistry.add(view, Source.MANUAL, blockGestures)
    }

    /** Identifies the app's user; the id is kept across starts. */
    @JvmStatic
    fun setUserIdentity(userId: String) {
        CoreModuleLocator.getModules().getSessionTracker().userPropertyStore.id = userId
    }

    @JvmStatic
    fun setUserProperty(key: String, value: Any?) {
        CoreModuleLocator.getModules().getSessionTracker().setUserProperty(key, value)
    }

    @JvmStatic
    fun setSessionProperty(key: String, value: Any?) {
        CoreModuleLocator.getModules().getSessionTracker().setSessionProperty(key, value)
    }

    /** Stops recording for this device from the next start on; kept until opted in again. */
    @JvmStatic
    fun optOutOfSessionRecording() {
        setOptOut(true)
    }

    @JvmStatic
    fun optIntoSessionRecording() {
        setOptOut(false)
    }

    // The request is kept for SdkStarter, and the opt_out preference the start checks is written now.
    private fun setOptOut(optOut: Boolean) {
        DataModelConfig.optOutRequest = if (optOut) 1 else 0
        Util.getCurrentApplicationContext()?.let { PreferencesStore(it).putBoolean("opt_out", optOut) }
    }

    /** Told whether the backend accepted the app key at each start. */
    @JvmStatic
    fun addVerificationListener(listener: VerificationListener) {
        CoreModuleLocator.getModules().getSessionTracker().listeners.add(listener)
    }

    /** Number of recorded sessions not uploaded yet. */
    @JvmStatic
    fun pendingUploads(): Int =
        PendingCounter(SessionStateManager()).apply { refresh() }.sessions ?: 0
}
