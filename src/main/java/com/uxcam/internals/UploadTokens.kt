/*
 * Holds an upload-token expiry value and an optional cancel URL.
 */
package com.uxcam.internals

internal data class UploadTokens(
    val expiresAt: Long,
    val cancelUrl: String?
)
