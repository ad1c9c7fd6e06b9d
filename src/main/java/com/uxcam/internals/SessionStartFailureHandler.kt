/*
 * Marks the owner's lifecycle as failed with INTERNAL_ERROR when a session start fails before
 * activation.
 */
package com.uxcam.internals

internal class SessionStartFailureHandler(private val owner: SessionManager) {

    suspend fun run() {
        owner.lifecycleManager.markFailed(
            reason = ErrorCode.INTERNAL_ERROR,
            message = "Session start failed before activation"
        )
    }
}
