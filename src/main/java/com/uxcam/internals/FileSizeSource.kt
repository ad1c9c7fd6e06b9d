package com.uxcam.internals

import java.io.File

/**
 * [SizeSource] that reports the file's size.
 */
internal class FileSizeSource(private val file: File) : SizeSource {
    /**
     * File.length() returns 0 for a missing file, so this value starts at 0 and grows as the file
     * is written.
     */
    override fun getSizeBytes(): Long = file.length()
}
