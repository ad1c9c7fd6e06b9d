/*
 * Accepts a file when FilePath.isVideoFile classifies its bare name as video.
 */
package com.uxcam.internals

import com.uxcam.screenaction.utils.FilePath
import java.io.File

internal object VideoFileFilter : (File) -> Boolean {
    override fun invoke(file: File) = FilePath.isVideoFile(file.name)
}
