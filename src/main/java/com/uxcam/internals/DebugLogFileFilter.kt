/*
 * Matches only files whose name equals UXCamDebugLog.log exactly, case-sensitively.
 */
package com.uxcam.internals

import java.io.File

internal object DebugLogFileFilter : (File) -> Boolean {
    override fun invoke(file: File) = file.name == "UXCamDebugLog.log"
}
