package com.uxcam.internals

import org.json.JSONObject

/**
 * Carries both the raw settings JSON and its verified form.
 */
data class SettingsUpdateRequested(
    val rawSettings: JSONObject,
    val verifiedSettings: VerifiedSettings,
    val timestamp: Long = System.currentTimeMillis()
) : Event()
