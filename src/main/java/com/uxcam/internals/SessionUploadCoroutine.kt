/*
 * Uploads one session directly, using the service's application context, and reports the outcome
 * to the SessionUploadManager singleton. Success and failure each enqueue a result carrying the
 * data and video flags, and failure also passes its reason. A missing-token outcome uses its own
 * enqueue call, while not-ready and blank-id outcomes are only logged.
 */
package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import com.uxcam.service.UploadService

internal suspend fun UploadService.sessionUploadCoroutine(sessionId: String) {
    val directUploader = DirectUploader(applicationContext)

    val directUploadResult = directUploader.startUpload(sessionId)
    val uploadQueue = SessionUploadManager.getInstance()
    when (directUploadResult) {
        is UploadSuccess -> {
            Verbose.debugD("[SERVICE] Session upload successful for $sessionId")
            uploadQueue.enqueueUploadResult(
                success = true,
                sessionId = sessionId,
                hasDataUploaded = directUploadResult.hasDataUploaded,
                hasVideoUploaded = directUploadResult.hasVideoUploaded,
                error = null
            )
        }
        
        is UploadFailed -> {
            Verbose.debugW("[SERVICE] Session upload failed for $sessionId: ${directUploadResult.reason}")
            // The data and video flags are still forwarded on failure, so the queue learns which
            // parts were reported as uploaded before the failure.
            uploadQueue.enqueueUploadResult(
                success = false,
                sessionId = sessionId,
                hasDataUploaded = directUploadResult.hasDataUploaded,
                hasVideoUploaded = directUploadResult.hasVideoUploaded,
                error = directUploadResult.reason
            )
        }
        
        is NoTokensFailure -> {
            Verbose.debugW("[SERVICE] No tokens available for session $sessionId - terminal failure: Backend verification succeeded but did not provide upload tokens (session may be too old or rejected by policy)")
            uploadQueue.enqueueMissingUploadTokens(sessionId)
        }
        
        is NotReady -> {
            // No result is enqueued here, so this call tells the queue nothing about this session.
            Verbose.debugD("[SERVICE] Session $sessionId not ready: ${directUploadResult.reason}")
        }
        
        is InvalidSessionId -> {
            Verbose.debugW("[SERVICE] Invalid input for session $sessionId: Session ID is blank")
        }
        
        else -> {
        }
    }
}
