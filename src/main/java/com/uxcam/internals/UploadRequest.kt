/*
 * Describes one file upload; fileFieldName defaults to "file", expectedSuccessCode may be null.
 */
package com.uxcam.internals

import java.io.File

data class UploadRequest(
    val url: String,
    val file: File,
    val contentType: String,
    val formFields: Map<String, String>,
    val fileFieldName: String = "file",
    val expectedSuccessCode: Int?
)
