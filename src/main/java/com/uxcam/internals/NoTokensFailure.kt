package com.uxcam.internals

/**
 * The backend verified the session but gave no upload tokens, so it can never be uploaded.
 */
data class NoTokensFailure(val sessionId: String) : UploadResult()
