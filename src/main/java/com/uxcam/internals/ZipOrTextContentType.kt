/*
 * Uses application/zip for a .zip extension in any letter case, and text/plain otherwise.
 */
package com.uxcam.internals

import java.io.File

internal object ZipOrTextContentType : (File) -> String {
    override fun invoke(file: File) =
        if (file.extension.equals("zip", ignoreCase = true)) "application/zip"
        else "text/plain"
}
