package com.uxcam.internals

/**
 * The S3 config key of each file type, as FileTypeNames holds them.
 */
object FileRegistry {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    val typeNames: Map<FileType, String> = FileTypeNames.names as Map<FileType, String>

    @JvmStatic
    val files: Map<FileType, String> = typeNames
}
