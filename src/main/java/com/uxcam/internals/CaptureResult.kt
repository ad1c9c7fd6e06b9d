package com.uxcam.internals

import android.graphics.Bitmap

/**
 * returnToPool is optional; null means there is no callback to take the bitmap back.
 */
data class CaptureResult(
    val bitmap: Bitmap,
    val viewRoots: List<ComposeViewInfo>,
    val captureMethod: String,
    val returnToPool: ((Bitmap) -> Unit)?,
)
