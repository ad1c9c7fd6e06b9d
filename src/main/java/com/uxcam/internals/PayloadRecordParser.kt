/*
 * Parses a cached verification JSON string into a CachedVerificationEntry from its "payload"
 * object and "created_at" time. Malformed JSON, a missing payload object, or a created_at that is
 * missing or zero all give null.
 */
package com.uxcam.internals

import android.content.Context
import org.json.JSONObject

internal class PayloadRecordParser(context: Context) {
    val store = PreferencesStore(context)

    companion object {
        fun parsePayload(payload: String): CachedVerificationEntry? = runCatching {
            val json = JSONObject(payload)
            val inner = json.optJSONObject("payload") ?: return null
            val createdAt = json.optLong("created_at", 0L)
            if (createdAt == 0L) return null
            CachedVerificationEntry(payload = inner, createdAt = createdAt)
        }.getOrNull()
    }
}
