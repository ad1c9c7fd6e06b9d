package com.uxcam.screenshot.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Sizes a bitmap for an area of the screen at a scale factor.
 */
public final class ScreenshotBitmapCalculator {

    public static final class Result {
        public final int bitmapWidth;
        public final int bitmapHeight;

        public Result(int bitmapWidth, int bitmapHeight) {
            this.bitmapWidth = bitmapWidth;
            this.bitmapHeight = bitmapHeight;
        }
    }

    private ScreenshotBitmapCalculator() {
    }

    /**
     * An empty area is first set to the whole display. The sizes are the area's, scaled and
     * rounded.
     */
    public static Result compute(Context context, Rect area, double scaleFactor) {
        if (area.isEmpty()) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            area.set(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        return new Result((int) Math.round(area.width() * scaleFactor), (int) Math.round(area.height() * scaleFactor));
    }
}
