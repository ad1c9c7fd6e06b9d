/*
 * Runs one session stop. It first runs the coordinator's cleanup, then either triggers an upload
 * through the service handler or reports the session id to the callback. The constructor arguments
 * fix how the stop behaves, and a non-empty crash log is passed on to the upload. Any exception
 * thrown during cleanup or upload is logged, and the callback is then called with false.
 */
package com.uxcam.internals

import com.uxcam.ErrorFormatter
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.log.Verbose

internal class StopSessionLambda(
    private val owner: SessionStopGateway,
    private val isManual: Boolean,
    private val crashLog: String,
    private val uploadFlag: Boolean,
    private val callback: ChangeListener?
) {
    suspend fun run() {
        val coordinator = owner.coordinator
        // Any non-empty crash log counts as a crash; this flag is used only in the log line.
        val isCrashed = crashLog.isNotEmpty()
        // A null session id is reported to the callback as an empty string.
        val sessionId = DataModelConfig.sessionId ?: ""

        Verbose.debugI("[COORDINATOR_STOP] Stopping=true IsManual=$isManual IsCrashed=$isCrashed", Verbose.LogTag.SESSION)

        try {
            // Cleanup runs before the branch, so the recording flags are already off when the
            // upload starts or the callback fires.
            coordinator.cleanup(isManual)
            
            var uploadTriggered = false
            
            // Branches are checked in order. When FlagHolder.enabled is true, the upload wins even
            // if cancelSession is also set, and the cancel flag is left untouched.
            when {
                FlagHolder.enabled -> {
                    Verbose.debugI("[COORDINATOR_STOPPING_SERVICE] TriggeringUpload=true", Verbose.LogTag.SESSION)
                    coordinator.serviceHandler.triggerUpload(crashLog, uploadFlag, callback)
                    uploadTriggered = true
                    Verbose.debugI("[COORDINATOR_SERVICE_STOPPED] UploadTriggered=true", Verbose.LogTag.SESSION)
                }
                DataModelConfig.cancelSession -> {
                    Verbose.debugW("[COORDINATOR_CANCEL_SESSION] CancelSession=true", Verbose.LogTag.SESSION)
                    // The cancel flag is cleared once consumed, so a later stop does not report a
                    // cancel again; the callback receives true.
                    DataModelConfig.cancelSession = false
                    callback?.onChanged(sessionId, true)
                }
                else -> {
                    callback?.onChanged(sessionId, false)
                }
            }

            Verbose.debugI("[COORDINATOR_STOP_COMPLETE] Stopped=true UploadTriggered=$uploadTriggered", Verbose.LogTag.SESSION)

        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to stop session and trigger upload: ")))
            Verbose.e("[COORDINATOR_STOP_ERROR] Error=${e::class.java.simpleName} Message=${e.message} Stack=${e.stackTraceToString()}", Verbose.LogTag.SESSION)
            e.printStackTrace()
            // On failure the callback gets the session id with false, the same as in the plain
            // stop branch.
            callback?.onChanged(sessionId, false)
        }
    }
}
