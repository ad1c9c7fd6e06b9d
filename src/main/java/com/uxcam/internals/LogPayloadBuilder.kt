package com.uxcam.internals

import org.json.JSONObject

/** Builds the upload payload of a debug log: the S3 targets of the verified settings. */
class LogPayloadBuilder {
    fun build(): JSONObject? = DebugLogSettings.getS3Config()
}
