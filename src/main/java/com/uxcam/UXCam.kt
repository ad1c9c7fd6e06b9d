package com.uxcam

import android.app.Activity
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.datamodel.UXConfig
import com.uxcam.internals.CoreModuleLocator
import com.uxcam.internals.ScreenTagger
import com.uxcam.internals.SessionStateManager
import com.uxcam.internals.SessionStatus
import com.uxcam.internals.VerificationListener
import com.uxcam.screenaction.utils.Util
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

    /** Ends the running session; its recording is then uploaded. */
    @JvmStatic
    fun stopSessionAndUploadData() {
        val starter = CoreModuleLocator.getModules().getSdkStarter()
        scope.launch { starter.stopGateway.stopSession() }
    }

    /** Names the current screen. */
    @JvmStatic
    fun tagScreenName(screenName: String) {
        ScreenTagger.tagScreen(screenName)
    }

    /** Identifies the app's user; the id is kept across starts. */
    @JvmStatic
    fun setUserIdentity(userId: String) {
        CoreModuleLocator.getModules().getConfigStore().userPropertyStore.id = userId
    }

    @JvmStatic
    fun setUserProperty(key: String, value: Any?) {
        CoreModuleLocator.getModules().getConfigStore().setUserProperty(key, value)
    }

    @JvmStatic
    fun setSessionProperty(key: String, value: Any?) {
        CoreModuleLocator.getModules().getConfigStore().setSessionProperty(key, value)
    }

    /** Stops recording for this device from the next start on; kept until opted in again. */
    @JvmStatic
    fun optOutOfSessionRecording() {
        DataModelConfig.optOutRequest = 1
    }

    @JvmStatic
    fun optIntoSessionRecording() {
        DataModelConfig.optOutRequest = 0
    }

    /** Told whether the backend accepted the app key at each start. */
    @JvmStatic
    fun addVerificationListener(listener: VerificationListener) {
        CoreModuleLocator.getModules().getConfigStore().listeners.add(listener)
    }

    /** Number of recorded sessions not uploaded yet. */
    @JvmStatic
    fun pendingUploads(): Int =
        SessionStateManager().listManifests().count { !it.cancelled && it.status != SessionStatus.COMPLETED.name }
}
