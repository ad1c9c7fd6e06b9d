/*
 * Outcome of a successful request: response code, optional ETag and response headers.
 */
package com.uxcam.internals

data class RequestSuccess(
    val responseCode: Int,
    val etag: String?,
    val responseHeaders: Map<String, String>
) : RequestResult()
