/*
 * Immutable upload target: URL, form fields and an optional expected success status.
 */
package com.uxcam.internals

internal data class S3UploadConfig(val url: String, val formFields: Map<String, String>, val successActionStatus: Int?)
