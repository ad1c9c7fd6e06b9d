package com.uxcam.internals

import org.json.JSONObject

/**
 * Upload payload containing the target URL and form data.
 *
 * @property contentType The content-type value for the upload
 * @property params Form parameters as JSONObject
 * @property url The endpoint URL for the upload
 * @property successActionStatus Expected status on successful upload
 */
internal data class FileUploadPayload(
    val contentType: String,
    val params: JSONObject,
    val url: String,
    val successActionStatus: String
)
