/*
 * Pairs a JSON payload with the time it was created.
 */
package com.uxcam.internals

import org.json.JSONObject

data class CachedVerificationEntry(
    val payload: JSONObject,
    val createdAt: Long,
)
