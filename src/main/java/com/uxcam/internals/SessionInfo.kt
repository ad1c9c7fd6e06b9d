package com.uxcam.internals

/**
 * Information about the recording session.
 *
 * @property backendSessionId Backend session ID, may be null
 * @property sessionStage The session stage
 * @property sessionsPendingOnDevice Sessions waiting to be uploaded
 * @property videosPendingOnDevice Videos waiting to be uploaded
 * @property sessionsRecordedOnDevice Total sessions recorded on device
 * @property videosRecordedOnDevice Total videos recorded on device
 */
data class SessionInfo(
    val backendSessionId: String?,
    val sessionStage: SessionStage = SessionStage.REVERIFY,
    val sessionsPendingOnDevice: Int = 0,
    val videosPendingOnDevice: Int = 0,
    val sessionsRecordedOnDevice: Int = 0,
    val videosRecordedOnDevice: Int = 0,
) {
    /**
     * Returns true if this session needs re-verification.
     * This is the case when:
     * - Stage is REVERIFY AND backend session ID is null or empty
     */
    fun needsReverify(): Boolean {
        // Null and empty IDs both count as missing. With the default stage, SessionInfo(null)
        // needs reverify, but any other stage never does, even without an ID.
        return sessionStage == SessionStage.REVERIFY && backendSessionId.isNullOrEmpty()
    }
}
