/*
 * Reports application/zip for every file, whatever its actual extension.
 */
package com.uxcam.internals

import java.io.File

internal object ZipContentType : (File) -> String {
    override fun invoke(file: File) = "application/zip"
}
