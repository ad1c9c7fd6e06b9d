package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * A small pool of frame bitmaps, so that capturing does not allocate a new bitmap per frame.
 * Bitmaps come back through [recycle]; [release] empties the pool under memory pressure.
 */
class ResourcePoolManager(private val maxPooled: Int = 4) {
    private val pool = ArrayDeque<Bitmap>()

    /**
     * A pooled bitmap of this size, or a new one.
     */
    @Synchronized
    fun obtain(width: Int, height: Int): Bitmap {
        val iterator = pool.iterator()
        while (iterator.hasNext()) {
            val bitmap = iterator.next()
            if (bitmap.isRecycled) {
                iterator.remove()
            } else if (bitmap.width == width && bitmap.height == height) {
                iterator.remove()
                return bitmap
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Takes a bitmap back; one the full pool cannot hold is recycled.
     */
    @Synchronized
    fun recycle(bitmap: Bitmap) {
        if (bitmap.isRecycled || pool.any { it === bitmap }) return
        if (pool.size < maxPooled) pool.addLast(bitmap) else bitmap.recycle()
    }

    @Synchronized
    fun release() {
        pool.forEach { it.recycle() }
        pool.clear()
    }
}
