/*
 * Bundles a captured bitmap with its view roots, capture method label and an optional callback
 * that takes the bitmap.
 */
package com.uxcam.internals

import android.graphics.Bitmap
import com.uxcam.screenaction.models.ViewRootData

data class CaptureResult(
    val bitmap: Bitmap,
    val viewRoots: List<ViewRootData>,
    val captureMethod: String,
    val returnToPool: ((Bitmap) -> Unit)?,
)
