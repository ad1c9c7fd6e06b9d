package com.uxcam.internals

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Told the outcome of each session start's verification; it publishes them as events
 * (VerificationSucceeded, SettingsUpdateRequested, VerificationFailed).
 */
internal interface SessionListener {
    val events: MutableSharedFlow<Event>

    suspend fun onSessionStarted(appKey: String, settings: VerifiedSettings, success: VerifiedSettingsSuccess)

    suspend fun onSessionStartFailed(appKey: String, reason: String, failure: VerificationFailure)
}
