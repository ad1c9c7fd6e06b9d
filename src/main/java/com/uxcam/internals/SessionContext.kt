/*
 * Holds a session's identifiers, verified settings, folder, creation time and optional video
 * config. A session counts as offline exactly when backendSessionId is null.
 */
package com.uxcam.internals

import java.io.File

internal data class SessionContext(
        @JvmField val localSessionId: String,
        val backendSessionId: String?,
        val verifiedSettings: VerifiedSettings,
        val sessionFolder: File,
        val createdTime: Long,
        val videoConfig: VideoSessionConfig?,
        val offlineReason: OfflineReason?
) {
    val isOffline: Boolean
        get() = backendSessionId == null
}
