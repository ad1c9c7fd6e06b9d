/*
 * Asks the backend again for a session ID for one stored upload session. The request is sent only
 * when the device is connected. It is built from the session's stored backend ID and sent on the
 * IO dispatcher, and the session ID from the verified settings is returned.
 */
package com.uxcam.internals

import android.content.Context
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Connectivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SessionReverifier(
    private val context: Context,
    private val verificationService: SessionVerifier,
    private val contextBuilder: SessionContextBuilder
) {

    /**
     * Returns the backend session ID, or null when offline, when verification reports VerificationFailure, or
     * when anything throws.
     */
    suspend fun reverifySession(appKey: String, session: UploadSession): String? {
        // The try covers the whole call, so an exception from the connectivity check, the request
        // builder or the service also yields null.
        return try {
            if (!Connectivity.isConnected(context, true)) {
                Verbose.debugW("Network not available for session ${session.localSessionId}")
                return null
            }
        
            val sessionInfo = SessionInfo(session.backendSessionId)
            val stageRequest = contextBuilder.createStageRequest(sessionInfo)
            // The network call runs on the IO dispatcher, and execution resumes in the caller's
            // context with the result.
            val result = withContext(Dispatchers.IO) {
                verificationService.verify(stageRequest, appKey)
            }
        
            // Any result type other than the two handled ones also yields null.
            when (result) {
                is VerifiedSettingsSuccess -> {
                    // Returned as it is. reverifySessions treats a null or empty value as a failed
                    // verification.
                    val newBackendId = result.verifiedSettings.sessionId
                    Verbose.debugD("Re-verification succeeded for session ${session.localSessionId}, backend ID: $newBackendId")
                    newBackendId
                }
                is VerificationFailure -> {
                    Verbose.debugW("Re-verification failed for session ${session.localSessionId}: ${result.message}")
                    null
                }
                else -> null
            }        
        } catch (e: Exception) {
            Verbose.debugE("$e: Verification request failed for session ${session.localSessionId}")
            null
        }
    }
}
