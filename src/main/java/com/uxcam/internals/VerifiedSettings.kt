package com.uxcam.internals

import org.json.JSONObject

/**
 * As a data class, its equals and copy cover all fields, rawSettings included. videoEnabled is
 * false when the session records without video (the offline-session limit was reached).
 */
data class VerifiedSettings(
    val sessionId: String?,
    val recordingEnabled: Boolean,
    val uploadEnabled: Boolean,
    val videoQuality: Int?,
    val logLevel: Int?,
    val rawSettings: JSONObject?,
    val videoEnabled: Boolean = true
)
