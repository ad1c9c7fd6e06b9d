package com.uxcam.internals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a frame packet onto an encoder surface's canvas, scaled to the video size. A packet
 * without a live bitmap (a black frame) draws black.
 */
public final class FrameRenderer {
    public static void render(FramePacket packet, Canvas canvas, int width, int height) {
        canvas.drawColor(Color.BLACK);
        Bitmap bitmap = packet.bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }
}
