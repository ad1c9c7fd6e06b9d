/*
 * Matches only files named exactly bundle.zip, case-sensitively, ignoring their directory.
 */
package com.uxcam.internals

import java.io.File

internal object BundleZipFilter : (File) -> Boolean {
    override fun invoke(file: File) = file.name == "bundle.zip"
}
