/*
 * Outcome of a failed request: an optional response code, a message, an error kind and a retry
 * flag, plus optional exception, body, headers and URL.
 */
package com.uxcam.internals

data class RequestFailure(
    val responseCode: Int?,
    val errorMessage: String,
    val failureKind: ErrorCode,
    val isRetryable: Boolean,
    val exception: Throwable? = null,
    val responseBody: String? = null,
    val responseHeaders: Map<String, String> = emptyMap(),
    val requestUrl: String? = null
) : RequestResult()
