/*
 * Accepts a file when FilePath.isIconFile classifies its bare name as an icon.
 */
package com.uxcam.internals

import com.uxcam.screenaction.utils.FilePath
import java.io.File

internal object IconFileFilter : (File) -> Boolean {
    override fun invoke(file: File) = FilePath.isIconFile(file.name)
}
