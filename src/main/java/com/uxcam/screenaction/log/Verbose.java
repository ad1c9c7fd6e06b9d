package com.uxcam.screenaction.log;

import android.util.Log;

/**
 * The SDK's logger, writing through android.util.Log. The plain levels (d, i, w) print when
 * verbose logging is on, errors (e) always print, and the debug levels (debugD ... debugE) print
 * only in verbose debug mode. Both switches are off until configure is called.
 */
public final class Verbose {

    public enum LogTag {
        DEFAULT, EVENT, SESSION, SESSION_UPLOAD, SCREEN_RECORDING, USER_PROPERTIES, VERIFY
    }

    private static volatile boolean verboseEnabled = false;
    private static volatile boolean debugModeEnabled = false;

    private Verbose() {
    }

    public static void configure(boolean verbose, boolean debugMode) {
        verboseEnabled = verbose;
        debugModeEnabled = debugMode;
    }

    public static void d(String message) {
        d(message, LogTag.DEFAULT);
    }

    public static void d(String message, LogTag tag) {
        if (verboseEnabled) Log.d(tagName(tag), String.valueOf(message));
    }

    public static void i(String message) {
        i(message, LogTag.DEFAULT);
    }

    public static void i(String message, LogTag tag) {
        if (verboseEnabled) Log.i(tagName(tag), String.valueOf(message));
    }

    public static void w(String message) {
        w(message, LogTag.DEFAULT);
    }

    public static void w(String message, LogTag tag) {
        if (verboseEnabled) Log.w(tagName(tag), String.valueOf(message));
    }

    public static void e(String message) {
        e(message, LogTag.DEFAULT);
    }

    public static void e(String message, LogTag tag) {
        Log.e(tagName(tag), String.valueOf(message));
    }

    public static void debugD(String message) {
        debugD(message, LogTag.DEFAULT);
    }

    public static void debugD(String message, LogTag tag) {
        if (debugModeEnabled) Log.d(tagName(tag), String.valueOf(message));
    }

    public static void debugI(String message) {
        debugI(message, LogTag.DEFAULT);
    }

    public static void debugI(String message, LogTag tag) {
        if (debugModeEnabled) Log.i(tagName(tag), String.valueOf(message));
    }

    public static void debugW(String message) {
        debugW(message, LogTag.DEFAULT);
    }

    public static void debugW(String message, LogTag tag) {
        if (debugModeEnabled) Log.w(tagName(tag), String.valueOf(message));
    }

    public static void debugE(String message) {
        debugE(message, LogTag.DEFAULT);
    }

    public static void debugE(String message, LogTag tag) {
        if (debugModeEnabled) Log.e(tagName(tag), String.valueOf(message));
    }

    // DEFAULT logs under "UXCam"; every other tag is appended, e.g. "UXCam:VERIFY".
    private static String tagName(LogTag tag) {
        return tag == null || tag == LogTag.DEFAULT ? "UXCam" : "UXCam:" + tag.name();
    }
}
