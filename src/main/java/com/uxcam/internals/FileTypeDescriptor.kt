package com.uxcam.internals

import java.io.File

/**
 * Pairs a [FileType] with the key of its S3 config in the credentials JSON
 * and with a content-type provider.
 */
data class FileTypeDescriptor(
    val fileType: FileType,
    val jsonKey: String,
    val contentTypeProvider: (File) -> String,
    /**
     * Whether this descriptor handles the given file.
     */
    val canHandle: (File) -> Boolean,
    /**
     * Mutates the form fields before upload.
     */
    val prepareFormFields: (formFields: MutableMap<String, String>, file: File) -> Unit,
)
