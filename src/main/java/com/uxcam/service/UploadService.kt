package com.uxcam.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.uxcam.internals.sessionUploadCoroutine
import com.uxcam.internals.uploadDelayCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicInteger

/**
 * Uploads sessions where WorkManager is not available: each start names a session
 * (EXTRA_SESSION_ID), which is uploaded after a short pause; the service stops when none is left.
 */
class UploadService : Service() {
    /** Held while a session uploads, so the service uploads one session at a time. */
    val uploadMonitor = Mutex()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = AtomicInteger()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sessionId = intent?.getStringExtra(EXTRA_SESSION_ID)
        if (sessionId.isNullOrBlank()) {
            if (running.get() == 0) stopSelf()
            return START_NOT_STICKY
        }
        running.incrementAndGet()
        scope.launch {
            try {
                uploadMonitor.withLock {
                    uploadDelayCoroutine()
                    sessionUploadCoroutine(sessionId)
                }
            } finally {
                if (running.decrementAndGet() == 0) stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SESSION_ID = "session_id"
    }
}
