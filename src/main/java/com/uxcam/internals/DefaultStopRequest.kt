package com.uxcam.internals

/**
 * Asks the gateway for a non-manual stop with the default crash log and upload flag.
 */
internal suspend fun requestDefaultStop(gateway: SessionStopGateway) {
    gateway.request(false, "", false)
}
