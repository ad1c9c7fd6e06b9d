/*
 * Sends the payload as a JSON string through the gateway's request.
 */
package com.uxcam.internals

import org.json.JSONObject

internal class SessionEventSender(
    private val session: SessionStopGateway,
    private val payload: JSONObject
) {
    suspend fun send() = session.request(false, payload.toString(), false)
}
