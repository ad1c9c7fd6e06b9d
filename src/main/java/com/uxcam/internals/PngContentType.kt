/*
 * Reports image/png as the content type for any file, unconditionally.
 */
package com.uxcam.internals

import java.io.File

internal object PngContentType : (File) -> String {
    override fun invoke(file: File) = "image/png"
}
