package com.uxcam.internals

import java.io.File

/**
 * [TimeSource] that reports the file's size instead of wall-clock time.
 */
internal class FileSizeSource(private val file: File) : TimeSource {
    /**
     * File.length() returns 0 for a missing file, so this value starts at 0 and grows as the file
     * is written.
     */
    override fun getTimestamp(): Long = file.length()
}
