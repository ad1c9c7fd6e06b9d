package com.uxcam.internals

/**
 * An upload attempt failed; the flags tell which parts had already been sent.
 */
data class UploadFailed(
    val reason: String,
    val hasDataUploaded: Boolean,
    val hasVideoUploaded: Boolean
) : UploadResult()
