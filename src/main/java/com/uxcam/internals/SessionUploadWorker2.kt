/*
 * Runs as a WorkManager job that reads session_id from its input data and passes it to
 * DirectUploader.finishUpload. A missing or blank id fails the work. Otherwise the work reports
 * success once finishUpload returns.
 */
package com.uxcam.internals

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.uxcam.screenaction.log.Verbose

class SessionUploadWorker2(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Built from the worker's applicationContext, one per worker instance.
     */
    private val executor: DirectUploader = DirectUploader(applicationContext)

    companion object {
        private const val TAG = "SessionUploadWorkerLegacy"
    }

    override suspend fun doWork(): Result {
        val sessionId = inputData.getString("session_id")

        if (sessionId.isNullOrBlank()) {
            Verbose.debugW("[WORKER] Missing session_id input")
            return Result.failure()
        }
        Verbose.debugD("")
        // Success is reported once finishUpload returns, so this worker never asks WorkManager for
        // a retry.
        executor.finishUpload(sessionId)

        return Result.success()
    }
}
