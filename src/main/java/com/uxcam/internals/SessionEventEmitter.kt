package com.uxcam.internals

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The SessionListener that SessionManager is built with (RecordingComponents.sessionEventEmitter):
 * writes each verification outcome into its event buffer. The last start's events are replayed to
 * a new collector.
 */
internal class SessionEventEmitter : SessionListener {
    override val events = MutableSharedFlow<Event>(replay = 2, extraBufferCapacity = 16)

    override suspend fun onSessionStarted(appKey: String, settings: VerifiedSettings, success: VerifiedSettingsSuccess) =
        emitVerificationSucceeded(appKey, settings, success)

    override suspend fun onSessionStartFailed(appKey: String, reason: String, failure: VerificationFailure) =
        emitVerificationFailed(appKey, reason, failure)
}
