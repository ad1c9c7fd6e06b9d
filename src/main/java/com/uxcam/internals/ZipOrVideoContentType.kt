/*
 * Uses application/zip for a .zip extension in any letter case, and video/mp4 otherwise.
 */
package com.uxcam.internals

import java.io.File

internal object ZipOrVideoContentType : (File) -> String {
    override fun invoke(file: File) =
        if (file.extension.equals("zip", ignoreCase = true)) "application/zip"
        else "video/mp4"
}
