package com.uxcam.internals

/**
 * What uploading one session's data and video achieved.
 */
data class UploadSessionResult(
    val success: Boolean,
    val errorMessage: String?,
    val hasDataUploaded: Boolean,
    val hasVideoUploaded: Boolean
)
