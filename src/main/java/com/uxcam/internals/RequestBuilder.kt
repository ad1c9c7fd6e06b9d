package com.uxcam.internals

import org.json.JSONObject

/** Builds the app and device payload sent with an app key (AppInfoPayloadBuilder). */
interface RequestBuilder {
    fun buildPayload(appKey: String): JSONObject
}
