package com.uxcam.internals

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.uxcam.screenshot.capture.releaseToPoolOrRecycle

/**
 * Transforms raw captured frames into encoder-ready frames by applying rotation correction and
 * encoding resolution scaling.
 *
 * ## Responsibilities
 *
 * 1. **Rotation**: For landscape frames (orientation == 2), create a rotated bitmap so the encoder
 *    receives a portrait image.
 * 2. **Resolution scaling**: Scale the (possibly rotated) bitmap to the encoding resolution
 *    (width × height from [FramePipelineConfig]) via [Bitmap.createScaledBitmap].
 * 3. **Bitmap recycling**: Recycle intermediate bitmaps after the final output bitmap is created.
 * 4. **Pool release**: Hand the original bitmap back to its pool once it has been replaced.
 */
internal class FrameTransformer(
    private val config: FramePipelineConfig,
    telemetry: EncodingTelemetry,
) {

    /**
     * Transforms a [FramePacket] containing a full-resolution bitmap into an encoder-ready frame.
     *
     * If an OOM occurs during scaling, the original (rotated) frame is returned as-is.
     */
    fun transform(frame: FramePacket): FramePacket {
        // A frame with no bitmap comes back unchanged, and nothing is recycled or released.
        val originalBitmap = frame.bitmap ?: return frame

        // Step 1: Rotate landscape frames to portrait orientation.
        val rotatedBitmap = if (frame.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The width and height are swapped. Example: a 1920x1080 source gives a 1080x1920
            // target.
            val nw = originalBitmap.height
            val nh = originalBitmap.width
            val rotated = Bitmap.createBitmap(nw, nh, originalBitmap.config ?: Bitmap.Config.ARGB_8888)
            // Rotating 90° moves the image to negative x. Shifting it by nw brings it back into
            // 0..nw.
            val matrix = Matrix().apply {
                setRotate(90f)
                postTranslate(nw.toFloat(), 0f)
            }
            try {
                Canvas(rotated).drawBitmap(originalBitmap, matrix, null)
                rotated
            } catch (e: Exception) {
                // The unused target is recycled so a failed draw does not leak it.
                rotated.recycle()
                originalBitmap // fallback to unrotated if canvas draw fails
            }
        } else {
            originalBitmap
        }

        // Step 2: Scale to encoding resolution (width × height from the pipeline config).
        val scaledBitmap =
            if (rotatedBitmap.width != config.width || rotatedBitmap.height != config.height) {
                try {
                    Bitmap.createScaledBitmap(
                        rotatedBitmap,
                        config.width,
                        config.height,
                        /* filter= */ true,
                    )
                } catch (e: OutOfMemoryError) {
                    // OOM during scaling: return the rotated (full-res) frame as-is.
                    rotatedBitmap // best-effort fallback
                }
            } else {
                rotatedBitmap
            }

        // Step 3: Recycle intermediate bitmaps (the rotated bitmap, if different from original).
        if (rotatedBitmap !== originalBitmap && rotatedBitmap !== scaledBitmap && !rotatedBitmap.isRecycled) {
            rotatedBitmap.recycle()
        }

        // Step 4: Hand the old bitmap back to its pool once a new bitmap replaces it.
        val oldBitmap = frame.bitmap
        // When a new bitmap replaces the original, the original goes back to its pool.
        // returnToPool is cleared so the new bitmap is never released into that pool.
        return if (scaledBitmap !== oldBitmap) {
            oldBitmap?.releaseToPoolOrRecycle(frame.returnToPool)
            frame.copy(bitmap = scaledBitmap, state = FrameState.CAPTURED, returnToPool = null)
        } else {
            // The original bitmap is still the payload, so its returnToPool is kept.
            frame.copy(bitmap = scaledBitmap, state = FrameState.CAPTURED)
        }
    }
}
