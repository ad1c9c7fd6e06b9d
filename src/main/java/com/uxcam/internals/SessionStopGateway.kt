package com.uxcam.internals

import android.content.Context
import com.uxcam.datamodel.DataModelConfig

/** The stop listener of CancelGateway and LifecycleSessionController: (session id, success). */
typealias SessionStopListener = ChangeListener
typealias SessionStopCallback = ChangeListener

/**
 * The session's stop gateway: ends the running session (or the start in progress) through the
 * lifecycle, cleans up and hands the recording to the upload.
 */
internal class SessionStopGateway(
    val appContext: Context,
    val sessionLifecycleObserver: Any?,
    val sessionRepository: SessionTracker,
    val lifecycleManager: LifecycleManager
) {
    val coordinator: SessionCoordinator by lazy {
        SessionCoordinator(CoreModuleLocator.getModules().getSessionRecorder(), sessionRepository)
    }

    suspend fun startSession() {
        CoreModuleLocator.getModules().getSdkStarter().startWithTrigger(ForegroundResume, false)
    }

    suspend fun stopSession(
        isManual: Boolean = false,
        crashLog: String = "",
        uploadFlag: Boolean = false,
        callback: ChangeListener? = null
    ): Boolean = request(isManual, crashLog, uploadFlag, callback)

    /**
     * Stops the session; false when nothing was running. The callback hears (session id, whether
     * the recording was handed over) once the stop is done.
     */
    suspend fun request(
        isManual: Boolean,
        crashLog: String = "",
        uploadFlag: Boolean = false,
        callback: ChangeListener? = null
    ): Boolean {
        val stop = lifecycleManager.stopSession()
        if (stop !is StoppingSession && stop !is CancellingSession) {
            callback?.onChanged(DataModelConfig.sessionId ?: "", false)
            return false
        }
        StopSessionLambda(this, isManual, crashLog, uploadFlag, callback).run()
        lifecycleManager.onStopCompleted()
        return true
    }
}
