package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * Hands a frame bitmap back to the pool it came from, or recycles it when it has none.
 */
fun Bitmap.releaseToPoolOrRecycle(returnToPool: ((Bitmap) -> Unit)?) {
    if (returnToPool != null) {
        returnToPool(this)
    } else if (!isRecycled) {
        recycle()
    }
}

@JvmName("releaseBitmapToPoolOrRecycle")
fun releaseToPoolOrRecycle(bitmap: Bitmap, returnToPool: ((Bitmap) -> Unit)?) {
    bitmap.releaseToPoolOrRecycle(returnToPool)
}
