package com.uxcam.internals

/** The session starts that SdkStarter hands to SessionManager. */
internal interface SessionOperations {
    /** Starts a session and reports the outcome as the event SdkStarter dispatches. */
    suspend fun start(trigger: SessionTrigger, isIdle: Boolean): SessionEvent

    suspend fun startSession(trigger: SessionTrigger = InternalTrigger()): StartOutcome

    suspend fun isSessionVerifying(localSessionId: String): Boolean

    suspend fun registerSession(sessionContext: SessionContext)

    fun createSessionContext(verifiedSettingsSuccess: VerifiedSettingsSuccess, localSessionId: String): SessionContext
}
