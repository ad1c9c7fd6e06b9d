package com.uxcam.internals

/**
 * onStopCompleted runs only after stopSession returns; if stopSession throws, it is skipped.
 */
internal suspend fun SessionManager.stopSessionAndComplete() {
    lifecycleManager.stopSession()
    lifecycleManager.onStopCompleted()
}
