/*
 * Schedules the upload of one session through WorkManager and returns ScheduleSuccess, or a
 * ScheduleFailure wrapping whatever was thrown instead of letting it escape. All three entry
 * points enqueue unique work named from the session id with REPLACE, so a later request for the
 * same session supersedes a pending one. The plain and delayed paths share buildUploadRequest with
 * its network, battery and backoff settings. The expedited path builds a bare request carrying
 * only the session id.
 */
package com.uxcam.internals

import android.content.Context
import android.os.Build

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.log.Verbose
import com.uxcam.upload.worker.SessionUploadWorker

import java.util.concurrent.TimeUnit

internal class SessionUploadScheduler(
    context: Context,
) {
    private val workManager = WorkManager.getInstance(context)

    fun enqueueUpload(sessionId: String): ScheduleResult =
        try {
            workManager.enqueueUniqueWork(
                "session_upload_$sessionId",
                ExistingWorkPolicy.REPLACE,
                buildUploadRequest(0L, sessionId),
            )
            ScheduleSuccess.INSTANCE
        } catch (e: Throwable) {
            // Throwables that are not Exceptions, such as Errors, are wrapped so ScheduleFailure
            // always receives an Exception.
            val exception = e as? Exception ?: Exception(e)
            Verbose.debugE("[WRAPPER] Failed to enqueue upload for session $sessionId: $exception")
            ScheduleFailure(exception)
        }

    /**
     * Unlike the other two paths, this request gets no constraints, backoff or tag. A positive
     * delay makes it a delayed ordinary request, and a zero or negative delay makes it expedited
     * on API 31 and above.
     */
    fun enqueueExpeditedUpload(
        delayMillis: Long,
        sessionId: String,
    ): ScheduleResult =
        try {
            val workRequest =
                OneTimeWorkRequestBuilder<SessionUploadWorker>()
                    .setInputData(
                        workDataOf("session_id" to sessionId),
                    )
                    .apply {
                        // Expedited only on API 31 and above, and only without a delay, since
                        // WorkManager refuses a delayed expedited request. When the expedited
                        // quota runs out, it runs as ordinary work instead of failing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && delayMillis <= 0) {
                            setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        }

                        if (delayMillis > 0) {
                            setInitialDelay(
                                delayMillis,
                                TimeUnit.MILLISECONDS,
                            )
                        }
                    }
                    .build()

            workManager.enqueueUniqueWork(
                "session_upload_$sessionId",
                ExistingWorkPolicy.REPLACE,
                workRequest,
            )
            ScheduleSuccess.INSTANCE
        } catch (e: Throwable) {
            val exception = e as? Exception ?: Exception(e)
            Verbose.debugE("[WRAPPER] Failed to enqueue expedited upload for session $sessionId: $exception")
            ScheduleFailure(exception)
        }

    /**
     * Same as enqueueUpload but with a delay. A zero or negative delay adds none, so the call then
     * behaves like enqueueUpload.
     */
    fun enqueueDelayedUpload(
        delayMillis: Long,
        sessionId: String,
    ): ScheduleResult =
        try {
            workManager.enqueueUniqueWork(
                "session_upload_$sessionId",
                ExistingWorkPolicy.REPLACE,
                buildUploadRequest(delayMillis, sessionId),
            )
            ScheduleSuccess.INSTANCE
        } catch (e: Throwable) {
            val exception = e as? Exception ?: Exception(e)
            Verbose.debugE("[WRAPPER] Failed to enqueue delayed upload for session $sessionId: $exception")
            ScheduleFailure(exception)
        }

    companion object {
        /**
         * Builds the constrained upload request: a network type chosen from DataModelConfig,
         * battery not low, exponential backoff from a 10-second base, input key "session_id" and
         * the "session_upload" tag.
         */
        @JvmStatic
        fun buildUploadRequest(
            delayMillis: Long,
            sessionId: String,
        ) = OneTimeWorkRequestBuilder<SessionUploadWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(
                        when {
                            // Offline mode and allowAnyNetwork both accept any connected network.
                            // Only when neither is set does networkMode 1 require an unmetered
                            // network, and any other value falls back to connected.
                            DataModelConfig.isOfflineModeEnabled -> NetworkType.CONNECTED
                            DataModelConfig.allowAnyNetwork -> NetworkType.CONNECTED
                            DataModelConfig.networkMode == 1 -> NetworkType.UNMETERED
                            else -> NetworkType.CONNECTED
                        },
                    )
                    .setRequiresBatteryNotLow(true)
                    .build(),
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                10000,
                TimeUnit.MILLISECONDS,
            )
            .setInputData(
                workDataOf(
                    "session_id" to sessionId,
                ),
            )
            .addTag("session_upload")
            .apply {
                if (delayMillis > 0) {
                    setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                }
            }
            .build()
    }
}
