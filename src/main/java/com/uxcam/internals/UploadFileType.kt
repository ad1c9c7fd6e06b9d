package com.uxcam.internals

/**
 * The two files of a session that DirectUploader sends.
 */
enum class UploadFileType {
    DATA,
    VIDEO
}
