package com.uxcam

import com.uxcam.internals.SessionUploadManager
import com.uxcam.screenaction.log.Verbose

/**
 * Purges the sessions still waiting for upload when the backend asks for it. The request is kept
 * until the next session's context is set, so that session is not purged with the old ones.
 */
object SessionPurger {
    @Volatile
    private var purgeRequested = false

    /** Called when a verification response carries "purge": true. */
    @JvmStatic
    fun purgePendingSessions() {
        purgeRequested = true
    }

    /** Runs a requested purge; called once the current session is known. */
    @JvmStatic
    fun purge() {
        if (!purgeRequested) return
        purgeRequested = false
        Verbose.debugI("Purging sessions pending upload", Verbose.LogTag.SESSION_UPLOAD)
        SessionUploadManager.getInstance().enqueuePurgePending()
    }
}
