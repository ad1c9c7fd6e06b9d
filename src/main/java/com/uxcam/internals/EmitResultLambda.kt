package com.uxcam.internals

internal suspend fun SessionListener.emitVerificationSucceeded(
    siteId: String,
    session: VerifiedSettings,
    result: VerifiedSettingsSuccess
) {
    events.emit(
        SessionEvent.VerificationSucceeded(
            sessionId = session.sessionId,
            siteId = siteId,
            settings = session,
            cached = result.source.fromCache
        )
    )
    // The settings update is emitted only when a raw response exists, and always after the success
    // event.
    result.rawResponse?.let { raw ->
        events.emit(
            SessionEvent.SettingsUpdateRequested(
                appSettings = raw,
                verifiedSettings = session
            )
        )
    }
}
