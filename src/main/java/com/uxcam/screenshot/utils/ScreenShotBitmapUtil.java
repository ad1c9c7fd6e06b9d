package com.uxcam.screenshot.utils;

import android.graphics.Rect;

/**
 * The size of the recorded bitmap: the largest window seen on the screen, scaled by the sample
 * percentage, or for a new session scaled so its short side is the configured video resolution.
 */
public final class ScreenShotBitmapUtil {

    private static final ScreenShotBitmapUtil INSTANCE = new ScreenShotBitmapUtil();

    private int screenWidth;
    private int screenHeight;
    private int bitmapWidth;
    private int bitmapHeight;

    private ScreenShotBitmapUtil() {
    }

    public static ScreenShotBitmapUtil getInstance() {
        return INSTANCE;
    }

    public synchronized int getBitmapWidth() {
        return bitmapWidth;
    }

    public synchronized int getBitmapHeight() {
        return bitmapHeight;
    }

    /**
     * Records a window's bounds (the largest one counts) and sizes the bitmap to the given
     * percentage of it; percentages are kept within 1..100.
     */
    public synchronized void correctlyCalculateBitmapPercentWidthHeight(Rect rect, int samplePercentage) {
        if (rect.width() * rect.height() > screenWidth * screenHeight) {
            screenWidth = rect.width();
            screenHeight = rect.height();
        }
        int percent = Math.max(1, Math.min(100, samplePercentage));
        bitmapWidth = screenWidth * percent / 100;
        bitmapHeight = screenHeight * percent / 100;
    }

    /**
     * Scales the recorded screen so its short side is at most videoResolution; both sizes stay 0
     * while no screen was recorded or the resolution is not positive.
     */
    public synchronized void calculateBitmapMetricsForNewSession(int videoResolution) {
        int shortSide = Math.min(screenWidth, screenHeight);
        if (shortSide <= 0 || videoResolution <= 0) {
            bitmapWidth = 0;
            bitmapHeight = 0;
            return;
        }
        float scale = Math.min(1f, videoResolution / (float) shortSide);
        bitmapWidth = Math.round(screenWidth * scale);
        bitmapHeight = Math.round(screenHeight * scale);
    }
}
