/*
 * Sync result for a successful settings verification. It carries the verified settings and limits,
 * plus the nullable upload tokens and raw JSON response; toString labels it Success.
 */
package com.uxcam.internals

import org.json.JSONObject

internal data class VerifiedSettingsSuccess(
    val verifiedSettings: VerifiedSettings,
    val uploadTokens: UploadTokens?,
    val metadata: SessionLimits,
    val rawResponse: JSONObject?
) : SyncResult() {
    override fun toString(): String =
        "Success(verifiedSettings=$verifiedSettings, uploadTokens=$uploadTokens, metadata=$metadata, rawResponse=$rawResponse)"
}
