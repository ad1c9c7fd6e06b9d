package com.uxcam.internals

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.uxcam.service.UploadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Schedules a session's upload where WorkManager is not available: UploadService is started for
 * the session, after delayMs when one is given. Where the service may not start (an app in the
 * background), the upload runs directly in a coroutine.
 */
internal class LegacyScheduler(private val appContext: Context) {

    fun schedule(context: Context, sessionId: String, delayMs: Long = 0L): ScheduleResult {
        val start = Runnable {
            try {
                context.startService(Intent(context, UploadService::class.java).putExtra(UploadService.EXTRA_SESSION_ID, sessionId))
            } catch (e: IllegalStateException) {
                CoroutineScope(Dispatchers.IO).launch { DirectUploadLambda(sessionId, appContext).invoke() }
            }
        }
        return try {
            if (delayMs > 0) Handler(Looper.getMainLooper()).postDelayed(start, delayMs) else start.run()
            ScheduleSuccess.INSTANCE
        } catch (e: Exception) {
            ScheduleFailure(e)
        }
    }
}
