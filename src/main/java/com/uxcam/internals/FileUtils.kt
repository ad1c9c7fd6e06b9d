package com.uxcam.internals

import com.uxcam.screenaction.utils.Util
import java.io.File

/**
 * Any exception from the recursive delete is swallowed, so callers never learn whether it
 * succeeded.
 */
internal fun deleteQuietly(directory: File) {
    try {
        Util.deleteRecursive(directory)
    } catch (_: Exception) {
    }
}

internal fun listChildren(directory: File): Array<File>? = directory.listFiles()

/** The file helpers above, handed to the uploader as one value. */
class FileUtils
