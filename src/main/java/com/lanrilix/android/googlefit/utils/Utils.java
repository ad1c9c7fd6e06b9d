/*
 * Static helpers used by a React Native fitness bridge, plus one nested class. Callback helpers
 * build nested WritableMap payloads and pass them through invokeCallBack, which swallows
 * exceptions from the JS side. The date helpers parse and format with patterns from Constants,
 * fixing the parser to UTC and the formatter to the device default zone. The access-token path
 * reads a stored password from the keychain module on a separate thread and reports through a
 * listener. SafeCallback wraps a React Callback so that only the first of its invocations reaches
 * JavaScript.
 */
package com.lanrilix.android.googlefit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.android.gms.fitness.data.DataSource;
import com.lanrilix.android.googlefit.Constants;
import com.lanrilix.android.googlefit.R;
import com.lanrilix.android.googlefit.data_type.ConnectionStatus;
import com.lanrilix.android.googlefit.data_type.DataSourceType;
import com.lanrilix.android.googlefit.listeners.GetAccessTokenListener;
import com.lanrilix.android.googlefit.models.DailyCallback;
import com.oblador.keychain.KeychainModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    /**
     * Maps a Google Fit DataSource type constant to the string of the matching DataSourceType; any
     * other integer, such as a negative value, yields UNKNOWN's string.
     */
    public static String getDataSourceTypeString(int dataSourceType) {
        // 0 = raw data source, 1 = derived data source
        switch (dataSourceType) {
            case DataSource.TYPE_RAW:
                return DataSourceType.TYPE_RAW.toString();
            case DataSource.TYPE_DERIVED:
                return DataSourceType.TYPE_DERIVED.toString();
            default:
                return DataSourceType.UNKNOWN.toString();
        }
    }

    /**
     * Reports true if either Wi-Fi or mobile is connected, checking Wi-Fi first; any exception,
     * such as a null system service, is caught and treated as no network.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = ( ConnectivityManager )
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE);

            // getNetworkInfo may return null when the device lacks that transport, so each result
            // is null-checked before isConnected.
            if (wifiInfo != null && wifiInfo.isConnected()) {
                return true;
            } else if (mobileInfo != null && mobileInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Pushes params to JavaScript as a device event named "RNGoogleFit"; a null context drops the
     * event silently and emit failures are only printed.
     */
    public static void sendEvent(ReactContext reactContext, WritableMap params) {
        if (reactContext == null) {
            return;
        }
        try {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("RNGoogleFit", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a callback with {"google_fit": {"connection_status": ..., "error": ...}}; a null
     * callback is ignored, and the error string is always written, even when null.
     */
    public static void callbackConnectionStatus(Callback callBack,
                                                ConnectionStatus connectionStatus, String error) {
        if (callBack == null) {
            return;
        }

        WritableMap map = new WritableNativeMap();

        WritableMap statusObject = new WritableNativeMap();
        statusObject.putString("connection_status", connectionStatus.toString());
        statusObject.putString("error", error);
        map.putMap("google_fit", statusObject);

        invokeCallBack(callBack, map);
    }

    /**
     * Serialises the DailyCallback with Gson and sends the JSON text under "data", so the JS side
     * receives a string to parse rather than a nested map.
     */
    public static void callbackSyncData(Callback callBack, DailyCallback dailyCallback) {
        if (callBack == null) {
            return;
        }
        WritableMap map = new WritableNativeMap();
        map.putString("data", new Gson().toJson(dailyCallback));
        invokeCallBack(callBack, map);
    }

    /**
     * Builds a map keyed by typeStr; for example typeStr "steps" with a failed sync gives
     * {"error": error, "steps": {"success": false}}, while success omits "error" entirely.
     */
    public static void callBackSyncData(Callback callback, boolean isSyncSuccessfully,
                                        String typeStr, String error) {
        if (callback == null) {
            return;
        }

        WritableMap map = new WritableNativeMap();
        WritableMap syncDataMap = new WritableNativeMap();
        syncDataMap.putBoolean("success", isSyncSuccessfully);
        // The error goes on the outer map, not inside syncDataMap, so callers read it beside the
        // per-type entry.
        if (!isSyncSuccessfully) {
            map.putString("error", error);
        }
        map.putMap(typeStr, syncDataMap);
        invokeCallBack(callback, map);
    }

    /**
     * Central point for invoking a callback; exceptions thrown by invoke are printed and not
     * rethrown, so a failed delivery never propagates to the caller.
     */
    public static void invokeCallBack(Callback callBack, WritableMap map) {
        try {
            callBack.invoke(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses dateTime as a UTC instant, then formats that same instant with the same pattern in
     * the device zone, so only the offset changes; on a UTC+2 device, 10:00 UTC comes back as
     * 12:00.
     */
    public static String getFormattedTimeDate(String dateTime) throws ParseException {
        SimpleDateFormat fromUTC = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        fromUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parsedDate = fromUTC.parse(dateTime);

        SimpleDateFormat toUserTimeZone = new SimpleDateFormat(
                Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        toUserTimeZone.setTimeZone(TimeZone.getDefault());

        // parse throws on bad input rather than returning null, so reaching the fallback would
        // return the input unchanged.
        if (parsedDate != null) {
            return toUserTimeZone.format(parsedDate);
        }
        return dateTime;
    }

    public static long getMillisecondUtc(String dateTime) throws ParseException {
        SimpleDateFormat fromUTC = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        fromUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A string that cannot be parsed throws ParseException instead of returning -1.
        Date parsedDate = fromUTC.parse(dateTime);
        if (parsedDate != null) {
            return parsedDate.getTime();
        }
        return -1;
    }

    /**
     * Uses the pattern that carries a zone; an offset present in the string takes precedence over
     * the UTC zone set on the parser.
     */
    public static long getMillisecond(String dateTime) throws ParseException {
        SimpleDateFormat fromUTC = new SimpleDateFormat(Constants.FORMAT_DATE_UTC_WITH_TIMEZONE, Locale.ENGLISH);
        fromUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parsedDate = fromUTC.parse(dateTime);

        if (parsedDate != null) {
            return parsedDate.getTime();
        }
        return -1;
    }

    /**
     * Formats an epoch-millisecond value in the device zone using the zone-bearing pattern, so the
     * output records its own offset.
     */
    public static String getFormattedTimeDate(long time) {
        SimpleDateFormat toUserTimeZone = new SimpleDateFormat(
                Constants.FORMAT_DATE_UTC_WITH_TIMEZONE, Locale.ENGLISH);
        toUserTimeZone.setTimeZone(TimeZone.getDefault());

        Date date = new Date(time);
        return toUserTimeZone.format(date);
    }

    /**
     * Compares year and day-of-year in the device's default zone, so two instants an hour apart
     * around local midnight count as different days.
     */
    public static boolean isSameDay(long date1, long date2) {
        Calendar sDate1 = Calendar.getInstance();
        sDate1.setTimeInMillis(date1);
        Calendar sDate2 = Calendar.getInstance();
        sDate2.setTimeInMillis(date2);
        return sDate1.get(Calendar.YEAR) == sDate2.get(Calendar.YEAR)
                && sDate1.get(Calendar.DAY_OF_YEAR) == sDate2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Calendar.add rolls over months and years, so December 31 becomes January 1 of the next year.
     */
    public static Date getNextDay(Date date) {
        Calendar now = Calendar.getInstance();
        now.setTime(date);

        now.add(Calendar.DATE, 1);
        return now.getTime();
    }

    /**
     * Sets the local time to 23:59:59.999 on the same calendar day, the last millisecond before
     * the next local midnight.
     */
    public static Date atEndOfDay(Date date) {
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        now.set(Calendar.HOUR_OF_DAY, 23);
        now.set(Calendar.MINUTE, 59);
        now.set(Calendar.SECOND, 59);
        now.set(Calendar.MILLISECOND, 999);
        return now.getTime();
    }

    public static Date atStartOfDay(Date date) {
        Calendar now = Calendar.getInstance();
        now.setTime(date);

        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTime();
    }

    /**
     * Formats now in UTC and parses it back, so the result is the current epoch time reduced to
     * whatever precision FORMAT_DATE_UTC keeps; -1 is returned only if that round trip throws.
     */
    public static long getCurrentMiliUTCTime() {
        // Time in millisecond UTC Time
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat fromUTC = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        fromUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            return Utils.getMillisecondUtc(fromUTC.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String getCurrentUTCTime() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat fromUTC = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        fromUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        return fromUTC.format(date);
    }

    /**
     * Plain Context overload: after the null checks it always reports failure through the listener
     * and never reads the keychain.
     */
    public static void getAccessToken(Context context, GetAccessTokenListener listener) {
        if (context == null || listener == null) {
            return;
        }

        listener.onFailure("Access token retrieval not supported in this context");
    }

    /**
     * Reads the stored generic password through KeychainModule and hands it to the listener; null
     * context or listener returns without any callback.
     */
    public static void getAccessToken(ReactApplicationContext context, GetAccessTokenListener listener) {
        if (context == null || listener == null) {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        WritableMap options = new WritableNativeMap();
        options.putString("service", "");
        options.putString("storage", "KeystoreAESGCM_NoAuth");

        WritableMap promptInfo = new WritableNativeMap();
        promptInfo.putString("title", "Key Chain");
        promptInfo.putString("subtitle", "Key Chain");
        promptInfo.putString("description", "Get access token");
        promptInfo.putString("cancel", "Cancel");
        options.putMap("authenticationPrompt", promptInfo);

        try {
            // The lookup runs on a newly started thread, so the caller returns immediately and the
            // listener is called later from the keychain promise.
            Thread thread = new Thread(() -> {
                KeychainModule keychainModule = new KeychainModule(context);
                // PromiseImpl's first lambda handles resolve and the second handles reject; each
                // path ends in exactly one listener call.
                keychainModule.getGenericPasswordForOptions(options, new PromiseImpl(result -> {
                    Log.d("getAccessToken", "resolve: " + (result == null ? 0 : result.length) + " result(s)");
                    if (result == null || result.length == 0) {
                        String error = applicationContext.getString(R.string.access_keychain_failed);
                        listener.onFailure(error);
                        return;
                    }

                    Object payload = result[0];
                    String accessToken = "";
                    // onSuccess is called only when the first result is a WritableMap; a missing
                    // password yields an empty token rather than a failure. The keychain resolves
                    // false when it holds no entry, which is a failure.
                    if (payload instanceof WritableMap) {
                        WritableMap writableMapResult = (WritableMap) payload;
                        if (writableMapResult.getString("password") != null) {
                            accessToken = writableMapResult.getString("password");
                        }
                        listener.onSuccess(accessToken);
                    } else {
                        listener.onFailure(applicationContext.getString(R.string.access_keychain_failed));
                    }
                }, error -> {
                    Log.d("getAccessToken", "reject: " + Arrays.toString(error));
                    listener.onFailure(Arrays.toString(error));
                }));
            });
            // The surrounding catch covers only building and starting the thread; anything thrown
            // inside the lambda is not reported here.
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            String error = applicationContext.getString(R.string.access_keychain_failed);
            listener.onFailure(error);
        }
    }

    /**
     * Guards a React Callback against multiple delivery: isInvoked is shared by both invoke
     * overloads, so whichever runs first wins and later calls only log a warning and stack dump.
     */
    public static class SafeCallback {
        private final Callback callback;
        private boolean isInvoked = false;
        private final String tag;

        public SafeCallback(Callback callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        public SafeCallback(Callback callback) {
            this(callback, "SafeCallback");
        }

        /**
         * Map variant; delivery goes through invokeCallBack, so exceptions are printed rather than
         * thrown.
         */
        public void invoke(WritableMap params) {
            if (isInvoked) {
                Log.w(tag, "CRASH DETECTED: Attempted to invoke callback multiple times. This would have crashed the app!");
                Log.w(tag, "Stack trace for debugging:");
                Thread.dumpStack();
                return;
            }

            // The flag is set before invoking, so even a delivery that throws counts as the single
            // allowed call.
            isInvoked = true;
            invokeCallBack(callback, params);
        }

        /**
         * Error variant; passes the raw string as the callback argument instead of wrapping it in
         * a map, and logs any invoke failure under this wrapper's tag.
         */
        public void invoke(String error) {
            if (isInvoked) {
                Log.w(tag, "CRASH DETECTED: Attempted to invoke callback multiple times with error: " + error);
                Log.w(tag, "Stack trace for debugging:");
                Thread.dumpStack();
                return;
            }

            isInvoked = true;
            try {
                callback.invoke(error);
            } catch (Exception e) {
                Log.e(tag, "Error invoking callback: " + e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Alias of invoke(String), sharing the same once-only flag.
         */
        public void invokeError(String error) {
            invoke(error);
        }

        /**
         * Alias of invoke(WritableMap), sharing the same once-only flag.
         */
        public void invokeSuccess(WritableMap params) {
            invoke(params);
        }
    }
}
