/*
 * Callback run with a Boolean result that queues the cancel with the gateway's session sync and
 * then logs the cancel path. It uses only values captured at construction and never reads the
 * result it receives.
 */
package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose

/**
 * Notifies the orchestrator of a cancel and logs the cancel path.
 */
internal class CancelNotifyLambda(
    private val gateway: CancelGateway,
    private val localId: String,
    private val request: CancelReason,
    private val sessionId: String,
    private val immediate: Boolean,
    private val abnormalExitTriggered: Boolean,
    private val hasBackendSession: Boolean
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        // When sessionSync is null nothing is queued, but both log calls below still run.
        gateway.sessionSync?.enqueueCancelSession(localId, request.code)
        Verbose.d("[CANCEL_GATEWAY] Notified orchestrator of cancel for local=" + localId, Verbose.LogTag.SESSION)
        CancelGateway.logCancelPath(immediate, localId, abnormalExitTriggered, hasBackendSession, sessionId)
    }
}
