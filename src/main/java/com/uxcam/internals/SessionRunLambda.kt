package com.uxcam.internals

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that runs the gateway's cancel for the given session and request.
 */
internal class SessionRunLambda(
    private val gateway: CancelGateway,
    private val session: CancelCause,
    private val request: CancelReason?
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is not used. This only delegates to the gateway.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        gateway.cancelSession(session, request)
    }
}
