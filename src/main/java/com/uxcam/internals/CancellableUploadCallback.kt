package com.uxcam.internals

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * [EventListener] implementation that bridges to Kotlin coroutines.
 * Completes the continuation when upload succeeds or fails.
 */
internal class CancellableUploadCallback(
    private val continuation: CancellableContinuation<Any?>
) : EventListener {
    /**
     * Success and failure both resume normally rather than throwing. The isActive check stops a
     * cancelled or already-resumed continuation from being resumed twice.
     */
    override fun onSessionChanged(result: RequestSuccess) {
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }

    override fun onConfigChanged(result: RequestFailure) {
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }
}
