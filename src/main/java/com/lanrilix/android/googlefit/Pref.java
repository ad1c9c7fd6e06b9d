/*
 * Static helpers that read and write Google Fit settings in one private SharedPreferences file.
 * They cover the auto-sync flag, the first local sync time, the last daily-total sync time, the
 * daily-total flag and the periodic interval. Each method handles a null context by returning a
 * default (false, an empty string or the default period) or by skipping the write. Writes use
 * apply(), so later reads see the new value at once while the disk write happens in the
 * background.
 */
package com.lanrilix.android.googlefit;

import android.content.Context;
import android.content.SharedPreferences;

public class Pref {

    public static SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    /*
     * Check is sync Google Fit data to APIs server
     * First time is default as FALSE
     */
    public static boolean isSyncGoogleFitData(final Context context) {
        if (context == null) {
            return false;
        }
        // Defaults to false until a value has been written.
        return getSharedPreferences(context).getBoolean(Constants.SYNC_GOOGLE_FIT_DATA, false);
    }

    public static void updateSyncGoogleFitData(final Context context, final boolean isEnable) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(Constants.SYNC_GOOGLE_FIT_DATA, isEnable);
        editor.apply();
    }

    public static String getLocalLatestSyncTime(final Context context) {
        if (context == null) {
            return "";
        }
        return getSharedPreferences(context).getString(Constants.LOCAL_LAST_SYNC_TIME, "");
    }

    /**
     * Only the first time is kept: once a non-empty value is stored, later calls change nothing,
     * so the value marks the earliest sync. It is stored trimmed.
     */
    public static void saveLocalLatestSyncTime(final Context context, final String syncTime) {
        if (context == null || syncTime == null) {
            return;
        }
        //Just save when first data time

        if (getLocalLatestSyncTime(context).equals("")) {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString(Constants.LOCAL_LAST_SYNC_TIME, syncTime.trim());
            editor.apply();
        }
    }

    public static String getLatestSyncDailyTotalTime(final Context context) {
        if (context == null) {
            return "";
        }
        return getSharedPreferences(context).getString(Constants.LAST_SYNCED_DAILY_TOTAL_UTC, "");
    }

    public static void saveLatestSyncDailyTotalTime(final Context context, final String syncDailyTime) {
        if (context == null || syncDailyTime == null) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Every T is replaced by a space and outer whitespace is trimmed, so a date-time written
        // with a T separator is stored with a space instead.
        editor.putString(Constants.LAST_SYNCED_DAILY_TOTAL_UTC, syncDailyTime.replace("T", " ").trim());
        editor.apply();
    }

    public static boolean isEnableCollectDailyTotal(final Context context) {
        if (context == null) {
            return false;
        }
        // Defaults to false until set, though clearModule writes true.
        return getSharedPreferences(context).getBoolean(Constants.DAILY_TOTAL_GOOGLE_FIT, false);
    }

    public static void setEnableCollectDailyTotal(final Context context, boolean daily) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(Constants.DAILY_TOTAL_GOOGLE_FIT, daily);
        editor.apply();
    }

    public static long getPeriodicTime(final Context context) {
        if (context == null) {
            return Constants.DEFAULT_PERIODIC_TIME;
        }

        // Falls back to the default period both when the context is null and when nothing has been
        // saved.
        return getSharedPreferences(context).getLong(Constants.PERIODIC_TIME_GOOGLE_FIT, Constants.DEFAULT_PERIODIC_TIME);
    }

    public static void savePeriodicTime(final Context context, long time) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(Constants.PERIODIC_TIME_GOOGLE_FIT, time);
        editor.apply();
    }
}
