/*
 * Maps a numeric code to a CancelReason, runs SessionCanceller.cancelSession on it and reports the
 * outcome through onSuccess or onFailure.
 */
package com.uxcam.internals

import android.content.Context

suspend fun cancelSessionOnBackend(
    context: Context,
    code: Int,
    sessionId: String,
    onSuccess: () -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        // A code that matches no CancelReason falls back to UNKNOWN.
        val reason = CancelReason.values().firstOrNull { it.code == code }
            ?: CancelReason.UNKNOWN
        val result = SessionCanceller(context).cancelSession(sessionId, reason)
        if (result.isSuccess) onSuccess() else onFailure(result.exceptionOrNull() as? Exception ?: Exception(result.exceptionOrNull()?.message ?: "Unknown cancel failure"))
    } catch (e: Exception) {
        onFailure(e)
    }
}
