package com.uxcam.internals

/**
 * Issues a first-attempt, non-retry request built from this config with default settings.
 */
internal suspend fun tokenRefreshCoroutine(sessionConfig: SessionStopGateway) {
    sessionConfig.request(false, "", false)
}
