package com.uxcam.internals

import org.json.JSONObject

/**
 * As a data class, its equals and copy cover all six fields, rawSettings included.
 */
data class VerifiedSettings(
    val sessionId: String?,
    val recordingEnabled: Boolean,
    val uploadEnabled: Boolean,
    val videoQuality: Int?,
    val logLevel: Int?,
    val rawSettings: JSONObject?
)
