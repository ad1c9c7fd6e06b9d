/*
 * Outcome of an upload check: whether, text files only, and why.
 */
package com.uxcam.internals

internal data class UploadDecision(
    val shouldUpload: Boolean,
    val textFilesOnly: Boolean,
    val reason: String
)
