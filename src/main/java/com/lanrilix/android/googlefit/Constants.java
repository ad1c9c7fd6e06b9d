package com.lanrilix.android.googlefit;

import java.util.concurrent.TimeUnit;

public class Constants {
    // The server's times: UTC, "0000-00-00 00:00:00" when never synced
    public static final String FORMAT_DATE_UTC = "yyyy-MM-dd HH:mm:ss";
    // A daily total's date carries its zone, so it parses back to the same instant
    public static final String FORMAT_DATE_UTC_WITH_TIMEZONE = "yyyy-MM-dd HH:mm:ss Z";

    public static final int MAX_RETRIES = 3;

    public static final String PREF_NAME = "google_fit";
    public static final String SYNC_GOOGLE_FIT_DATA = "sync_google_fit_data";
    public static final String LOCAL_LAST_SYNC_TIME = "local_last_sync_time";
    public static final String LAST_SYNCED_DAILY_TOTAL_UTC = "last_synced_daily_total_utc";
    public static final String DAILY_TOTAL_GOOGLE_FIT = "daily_total_google_fit";
    public static final String PERIODIC_TIME_GOOGLE_FIT = "periodic_time_google_fit";

    // Period of the background sync in daily-total mode until the server sets one; WorkManager's minimum
    public static final long DEFAULT_PERIODIC_TIME = TimeUnit.MINUTES.toMillis(15);
}
