package com.uxcam.internals

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * [UploadResultListener] implementation that bridges to Kotlin coroutines.
 * Completes the continuation when upload succeeds or fails.
 */
internal class CancellableUploadCallback(
    private val continuation: CancellableContinuation<Any?>
) : UploadResultListener {
    /**
     * Success and failure both resume normally rather than throwing. The isActive check stops a
     * cancelled or already-resumed continuation from being resumed twice.
     */
    override fun onSuccess(result: RequestSuccess) {
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }

    override fun onFailure(result: RequestFailure) {
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }
}
