package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose

/**
 * Notifies the orchestrator of a cancel and logs the cancel path.
 */
internal class CancelNotifyLambda(
    private val gateway: CancelGateway,
    private val localId: String,
    private val request: CancelRequest,
    private val sessionId: String,
    private val immediate: Boolean,
    private val abnormalExitTriggered: Boolean,
    private val hasBackendSession: Boolean
) : (Boolean) -> Unit {

    /**
     * The result argument is ignored. With no orchestrator, nothing is enqueued but the cancel is
     * still logged.
     */
    override fun invoke(result: Boolean) {
        gateway.orchestrator?.enqueueCancelSession(localId, request.reason)
        Verbose.d("[CANCEL_GATEWAY] Notified orchestrator of cancel for local=" + localId, Verbose.LogTag.SESSION)
        gateway.logCancelPath(immediate, localId, abnormalExitTriggered, hasBackendSession, sessionId)
    }
}
