package com.uxcam.internals

import android.content.Context
import com.uxcam.screenaction.log.Verbose

/** Tier 2: coroutine body that runs the direct upload of a session. */
internal class DirectUploadLambda(private val sessionId: String, private val context: Context) {
    suspend fun invoke() {
        Verbose.debugD(
            "[TIER-2-DirectCoroutine] Executing direct upload for session $sessionId",
            Verbose.LogTag.SESSION_UPLOAD,
        )

        // A fresh DirectUploader is built for each run. Exceptions from finishUpload propagate to
        // the caller.
        val directUploader = DirectUploader(context)
        directUploader.finishUpload(sessionId)
    }
}
