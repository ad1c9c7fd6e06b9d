/*
 * Publishes a VerificationSucceeded event for a verified session, then a SettingsUpdateRequested
 * event only when the result carries a raw response.
 */
package com.uxcam.internals

internal suspend fun SessionListener.emitVerificationSucceeded(
    appKey: String,
    session: VerifiedSettings,
    result: VerifiedSettingsSuccess
) {
    events.emit(
        VerificationSucceeded(
            appKey = appKey,
            sessionId = session.sessionId,
            settings = session,
            isOfflineSession = result.metadata.isOfflineSession
        )
    )
    // When rawResponse is null, only the success event above is emitted.
    result.rawResponse?.let { raw ->
        events.emit(
            SettingsUpdateRequested(
                rawSettings = raw,
                verifiedSettings = session
            )
        )
    }
}
