package com.uxcam.screenshot.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Facts about the device: its id, type, OS version and screen size.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * A stable id for this device and app, derived from ANDROID_ID (or, without one, from the
     * build's fingerprint) and the package name.
     */
    public static String generateUniqueId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = (androidId != null ? androidId : Build.FINGERPRINT + Build.SERIAL) + context.getPackageName();
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static String getDeviceType(Context context) {
        return isTablet(context) ? "tablet" : "mobile";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The full size of the default display in pixels.
     */
    public static Point getDeviceResolution(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
