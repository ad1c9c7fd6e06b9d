/*
 * Reports text/plain as the content type for every file, regardless of its name.
 */
package com.uxcam.internals

import java.io.File

internal object TextPlainContentType : (File) -> String {
    override fun invoke(file: File) = "text/plain"
}
