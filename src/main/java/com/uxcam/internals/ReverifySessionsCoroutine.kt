/*
 * Re-verifies a batch of pending upload sessions one at a time through SessionReverifier and
 * collects the backend session IDs it returns. Only sessions without a backend session ID are
 * sent, and the others are skipped with a warning. The result maps localSessionId to the new
 * backend ID and holds only successes. A failed, empty or throwing verification leaves that
 * session out of the map.
 */
package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CancellationException

internal suspend fun reverifySessions(sessions: List<UploadSession>, reverifier: SessionReverifier, source: String): Map<String, String> {
    val verifiedBackendIds = mutableMapOf<String, String>()
    // Counts only sessions that lack a backend ID, which are the ones the loop below actually
    // sends.
    val sessionCount = sessions.count { !it.hasBackendSessionId() }
    
    Verbose.debugI("Starting batch re-verification: $sessionCount sessions with backend ID needing re-verification")
    
    for (session in sessions) {
        // Cancellation is rethrown so the calling coroutine can stop the whole batch. Any other
        // exception only drops this session, and the loop moves on.
        try {
            if (session.hasBackendSessionId()) {
                Verbose.debugW("Session ${session.localSessionId} is already ready for upload, skipping re-verification")
                continue
            }

            if (session.hasBackendSessionId()) {
                Verbose.debugE("Session ${session.localSessionId} is neither offline nor needs re-verification - unexpected state!")
                continue
            }
            
            val status = if (!session.hasBackendSessionId()) {
                "offline (no backend ID)"
            } else {
                "has backend ID '${session.backendSessionId}', needs re-verification"
            }
            Verbose.debugD("Re-verifying session ${session.localSessionId}: $status")
            
            val backendSessionId = reverifier.reverifySession(source, session)
            if (backendSessionId.isNullOrEmpty()) {
                Verbose.debugW("Verification failed for session ${session.localSessionId} (empty or null backend ID)")
                continue
            }
            
            // A later session with the same localSessionId would overwrite this entry.
            verifiedBackendIds[session.localSessionId] = backendSessionId
            Verbose.debugI("✓ Session ${session.localSessionId} → backend $backendSessionId")
            
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Verbose.debugE(" $e: Failed to re-verify session ${session.localSessionId}")
        }
    }
    
    // The success count is taken out of all sessions, skipped ones included.
    Verbose.debugI("Batch re-verification complete: ${verifiedBackendIds.size}/${sessions.size} succeeded")

    return verifiedBackendIds
}
