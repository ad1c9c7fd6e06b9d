package com.uxcam.screenaction.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Static helpers of the SDK: the current activity and application context, the app's key,
 * version and package, session-folder helpers and small unit conversions.
 */
public final class Util {

    // The manifest meta-data entry under which the app provides its key.
    private static final String APP_KEY_META_DATA = "UXCamAppKey";

    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static volatile Context applicationContext;

    private Util() {
    }

    /**
     * Remembers an activity as the current context (held weakly) and its application context. Any
     * other context only sets the application context.
     */
    public static void setCurrentContext(Context context) {
        if (context == null) return;
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
        }
        Context appContext = context.getApplicationContext();
        applicationContext = appContext != null ? appContext : context;
    }

    /**
     * The current activity, or null when none was set or it was collected.
     */
    public static Context getCurrentContext() {
        return currentActivity.get();
    }

    /**
     * The application context set with setCurrentContext, else the process's running
     * Application (the SDK can be started without a context), else null.
     */
    public static Context getCurrentApplicationContext() {
        if (applicationContext == null) {
            try {
                Object application = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (application instanceof Application) applicationContext = (Application) application;
            } catch (Exception e) {
                // No running application can be reached: the context stays unset
            }
        }
        return applicationContext;
    }

    public static Application getApplicationContext() {
        Context context = getCurrentApplicationContext();
        return context instanceof Application ? (Application) context : null;
    }

    /**
     * The app key the app declares in its manifest meta-data, or null when it declares none.
     */
    public static String getAppKeyString(Context context) {
        if (context == null) return null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) return null;
            Object value = info.metaData.get(APP_KEY_META_DATA);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The app's version name (empty when it has none) and version code.
     */
    public static Pair<String, Long> getApplicationVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            return new Pair<>(info.versionName == null ? "" : info.versionName, code);
        } catch (PackageManager.NameNotFoundException e) {
            return new Pair<>("", 0L);
        }
    }

    /**
     * A non-empty override wins over the context's package name.
     */
    public static String getApplicationPackageName(Context context, String override) {
        if (override != null && !override.isEmpty()) return override;
        return context.getPackageName();
    }

    /**
     * A session folder names its backend session id by holding an empty "<id>.usid" file. Returns
     * the id, or an empty string when the folder holds none.
     */
    public static String getBackendSessionIdByDir(File sessionFolder) {
        File[] files = sessionFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".usid") && name.length() > 5) {
                    return name.substring(0, name.length() - 5);
                }
            }
        }
        return "";
    }

    /**
     * Total size in bytes of the files under the folder; 0 for null or a missing folder.
     */
    public static long folderSize(File folder) {
        if (folder == null || !folder.exists()) return 0L;
        if (folder.isFile()) return folder.length();
        long size = 0L;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                size += folderSize(file);
            }
        }
        return size;
    }

    public static void deleteRecursive(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Rounds down to a multiple of 16, the block size video encoders need, and never below 16.
     */
    public static int getDivisibleBySixteenInt(int value) {
        return Math.max(16, value - value % 16);
    }

    public static float mmToPx(Number millimetres, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, millimetres.floatValue(),
                context.getResources().getDisplayMetrics());
    }

    /**
     * The orientation of the device at rotation 0: landscape when a landscape configuration goes
     * with rotation 0 or 180, or a portrait one with 90 or 270; else portrait.
     */
    public static int getDeviceDefaultOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int orientation = context.getResources().getConfiguration().orientation;
        boolean natural = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        if ((natural && orientation == Configuration.ORIENTATION_LANDSCAPE)
                || (!natural && orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Seconds since the given elapsedRealtime start (ms); 0 while no start is set.
     */
    public static float getCurrentUxcamTime(long startTimeMillis) {
        if (startTimeMillis <= 0) return 0f;
        return (SystemClock.elapsedRealtime() - startTimeMillis) / 1000f;
    }
}
