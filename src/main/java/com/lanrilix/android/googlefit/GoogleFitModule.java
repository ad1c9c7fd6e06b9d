/*
 * Exposes Google Fit connection and data sync to React Native as RNGoogleFit. Each call is
 * forwarded to one shared static GoogleFitManager, and the manager's listener results are turned
 * into JavaScript callback arguments. initModule must run first: it creates the manager from the
 * current activity and loads the access token, and until then most methods answer with the
 * something_went_wrong string or an INITIAL_FAILED error. Connect, disconnect and revoke report a
 * status that depends on whether the server post succeeded, and only on success do they switch the
 * manager's data sync on or off.
 */
package com.lanrilix.android.googlefit;

import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanrilix.android.googlefit.data_type.ConnectionStatus;
import com.lanrilix.android.googlefit.enum_data.DailyCallbackError;
import com.lanrilix.android.googlefit.listeners.ConnectionStatusListener;
import com.lanrilix.android.googlefit.listeners.GetAccessTokenListener;
import com.lanrilix.android.googlefit.listeners.GoogleFitAPIListener;
import com.lanrilix.android.googlefit.listeners.PostDataToServerListener;
import com.lanrilix.android.googlefit.listeners.PostStatusToServerListener;
import com.lanrilix.android.googlefit.models.DailyCallback;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;
import com.lanrilix.android.googlefit.utils.Utils;

import java.util.List;

public class GoogleFitModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    public static final String REACT_MODULE = "RNGoogleFit";

    /**
     * Static, so every instance of this module in the process shares one manager; it stays null
     * until initModule or clearModule creates it.
     */
    public static GoogleFitManager googleFitManager = null;

    /**
     * Kept so the null checks and string lookups below use the context the module was built with.
     */
    private final ReactContext reactNativeContext;

    public GoogleFitModule(final ReactApplicationContext reactNativeContext) {
        super(reactNativeContext);
        this.reactNativeContext = reactNativeContext;

    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers this module for host resume, pause and destroy events; all three handlers
        // below are empty.
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return REACT_MODULE;
    }

    @Override
    public void onHostResume() {
        //empty
    }

    @Override
    public void onHostPause() {
        //empty
    }

    @Override
    public void onHostDestroy() {
        //empty
    }

    /**
     * Wraps the daily totals in a successful DailyCallback and hands it to Utils; a null callback
     * is ignored, which lets internal callers pass none.
     */
    private void callbackDataSuccess(final Callback callback, List<FitDataDaily> dailyData) {
        if (callback == null) {
            return;
        }
        Utils.callbackSyncData(callback, new DailyCallback(true, dailyData));
    }

    /**
     * Same as above for a failed DailyCallback carrying the error text.
     */
    private void callbackError(final Callback callback, String error) {
        if (callback == null) {
            return;
        }
        Utils.callbackSyncData(callback, new DailyCallback(false, error));
    }

    /*
     * Get connection status of Google Fit
     * @param des is the description passed with the status request
     * @param callback is the callback
     * */
    @ReactMethod
    public void getConnectionStatus(final String des, final Callback callback) {
        // Without a callback there is nowhere to report, so the request is dropped silently.
        if (reactNativeContext == null || callback == null) {
            return;
        }
        if (googleFitManager == null) {
            // Before initModule, the caller gets the localized error text as the only argument
            // instead of a status result.
            callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        googleFitManager.getConnectionStatus(reactNativeContext, des, new ConnectionStatusListener() {
            @Override
            public void onSuccessGetConnectionStatus(ConnectionStatus status, String message) {
                Utils.callbackConnectionStatus(callback, status, message);
                // An enabled status with an empty description, while the manager's toggle flag is
                // set, starts one sync. Clearing the flag first keeps a later status check from
                // syncing again. The sync gets no JS callback, so its outcome is not reported
                // here.
                if (status == ConnectionStatus.enabled && TextUtils.isEmpty(des) && googleFitManager.isToggleSyncData()) {
                    googleFitManager.setToggleSyncData(false);
                    syncGoogleFitDataToServer(null);
                }
            }

            @Override
            public void onFailureConnectionStatus(String message) {
                // When the status cannot be read, the server is asked to record Google Fit as
                // disabled. The caller sees disabled only if that post succeeds, and enabled
                // otherwise, along with the server's message.
                googleFitManager.postStatusToServer(reactNativeContext, ConnectionStatus.disabled, new PostStatusToServerListener() {
                    @Override
                    public void onSuccessPostStatusToServer(boolean isSuccess, String message) {
                        ConnectionStatus statusUserResult = isSuccess ? ConnectionStatus.disabled : ConnectionStatus.enabled;
                        Utils.callbackConnectionStatus(callback, statusUserResult, message);
                    }

                    @Override
                    public void onFailedPostStatusToServer(String errorMessage) {
                        Utils.callbackConnectionStatus(callback, ConnectionStatus.enabled, errorMessage);
                    }
                });
            }
        });
    }

    /*
     * Connect to Google Fit and post the resulting status to server
     * @param callback is the callback
     * */
    @ReactMethod
    public void connectToGoogleFit(final Callback changeStatusCallback) {
        if (reactNativeContext == null || changeStatusCallback == null) {
            return;
        }
        if (googleFitManager == null) {
            changeStatusCallback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        // Connection uses the current activity, while disconnect and revoke use a context; the
        // resulting status is then posted to the server.
        googleFitManager.connectAndPostStatusGoogleFit(getCurrentActivity(), new PostStatusToServerListener() {
            @Override
            public void onSuccessPostStatusToServer(boolean isSuccess, String message) {
                ConnectionStatus statusGGFit = isSuccess ? ConnectionStatus.enabled : ConnectionStatus.disabled;
                Utils.callbackConnectionStatus(changeStatusCallback, statusGGFit, message);
                // Only a successful post turns auto sync on and starts an immediate sync without a
                // listener.
                if (isSuccess) {
                    googleFitManager.enableSyncGGFitData();// Enable to sync Google Fit Data to Server
                    googleFitManager.syncGGFitDataToServer(null);// Sync Google Fit Data to Server
                }
            }

            @Override
            public void onFailedPostStatusToServer(String des) {
                Utils.callbackConnectionStatus(changeStatusCallback, ConnectionStatus.disabled, des);
            }
        });
    }

    /*
     * Disconnect from Google Fit API
     * @param callback is the callback
     * */
    @ReactMethod
    public void disconnectGoogleFit(final Callback callback) {
        if (reactNativeContext == null || callback == null) {
            return;
        }
        if (googleFitManager == null) {
            callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        googleFitManager.disconnectAndPostStatusGoogleFit(getReactApplicationContext(), new PostStatusToServerListener() {
            @Override
            public void onSuccessPostStatusToServer(boolean isSuccess, String message) {
                // The meaning is the reverse of connect: a successful post means the server now
                // holds disabled. A failed post reports enabled, and auto sync is turned off only
                // on success.
                ConnectionStatus statusGGFit = isSuccess ? ConnectionStatus.disabled : ConnectionStatus.enabled;
                Utils.callbackConnectionStatus(callback, statusGGFit, message);
                if (isSuccess) {
                    googleFitManager.disableSyncGGFitData();
                }
            }

            @Override
            public void onFailedPostStatusToServer(String errorMessage) {
                Utils.callbackConnectionStatus(callback, ConnectionStatus.enabled, errorMessage);
            }
        });
    }

    /**
     * Returns daily totals on demand. It checks that Google Fit is enabled, then syncs with the
     * extra true flag. Each failure reports either a DailyCallbackError name or the sync error
     * text.
     */
    @ReactMethod
    public void asyncSyncAndReturnTotalDataNow(final Callback callback) {
        if (reactNativeContext == null || callback == null) {
            return;
        }

        if (googleFitManager == null) {
            callbackError(callback, DailyCallbackError.INITIAL_FAILED.toString());
            return;
        }

        // Failure paths go through SafeCallback, labelled with this method's name, while the
        // success path uses callbackDataSuccess with the raw callback.
        final Utils.SafeCallback safeCallback = new Utils.SafeCallback(callback, "asyncSyncAndReturnTotalDataNow");
        googleFitManager.getConnectionStatus(reactNativeContext, "ConnectionScreen", new ConnectionStatusListener() {
            @Override
            public void onSuccessGetConnectionStatus(ConnectionStatus status, String message) {
                if (status == ConnectionStatus.enabled) {
                    googleFitManager.syncGGFitDataToServer(new PostDataToServerListener() {
                        @Override
                        public void onSuccessPostDataToServer(List<FitData> data) {
                        }

                        @Override
                        public void onSuccessPostDailyTotalToServer(List<FitDataDaily> dailyData) {
                            callbackDataSuccess(callback, dailyData);
                        }

                        @Override
                        public void onFailedPostDataToServer(String error) {
                            safeCallback.invoke(error);
                        }
                    }, true);
                } else {
                    // A disabled or otherwise non-enabled status never starts a sync.
                    safeCallback.invoke(DailyCallbackError.GOOGLE_FIT_IS_DISABLED.toString());
                }
            }

            @Override
            public void onFailureConnectionStatus(String message) {
                safeCallback.invoke(DailyCallbackError.CHECK_STATUS_FAILED.toString());
            }
        });
    }

    /*
     * Revoke Access Google Fit API
     * @param callback is the callback
     * */
    @ReactMethod
    public void revokeAccessGoogleFit(final Callback callback) {
        if (reactNativeContext == null || callback == null) {
            return;
        }
        if (googleFitManager == null) {
            callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        googleFitManager.revokeAndPostStatusGoogleFit(reactNativeContext, new PostStatusToServerListener() {
            @Override
            public void onSuccessPostStatusToServer(boolean isSuccess, String errorMessage) {
                // Same mapping as disconnect: success reports disabled, failure reports enabled.
                ConnectionStatus statusUserResult = isSuccess ? ConnectionStatus.disabled : ConnectionStatus.enabled;

                Utils.callbackConnectionStatus(callback, statusUserResult, errorMessage);

                if (isSuccess) {
                    //Disable Sync Data to Server
                    googleFitManager.disableSyncGGFitData();
                }
            }

            @Override
            public void onFailedPostStatusToServer(String errorMessage) {
                Utils.callbackConnectionStatus(callback, ConnectionStatus.enabled, errorMessage);
            }
        });
    }

    /*
     * Sync Google Fit Data to Server
     * @param callback is the callback
     * */
    @ReactMethod
    public void syncGoogleFitDataToServer(final Callback callback) {
        // Unlike the other methods, a null callback is allowed here because getConnectionStatus
        // calls this with null.
        if (reactNativeContext == null) {
            return;
        }

        if (googleFitManager == null) {
            if (callback != null) {
                callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            }
            return;
        }

        googleFitManager.syncGGFitDataToServer(new PostDataToServerListener() {
            @Override
            public void onSuccessPostDataToServer(List<FitData> data) {
                // Each outcome is tagged: "google_fit" for raw data, "google_fit_daily_total" for
                // daily totals; a failure is tagged by the mode and carries the message.
                Utils.callBackSyncData(callback, true, "google_fit", null);
            }

            @Override
            public void onSuccessPostDailyTotalToServer(List<FitDataDaily> dailyData) {
                Utils.callBackSyncData(callback, true, "google_fit_daily_total", null);
            }

            @Override
            public void onFailedPostDataToServer(String error) {
                // On failure the tag follows the current daily-total preference. For example, with
                // daily total enabled the result is (false, "google_fit_daily_total", error).
                Utils.callBackSyncData(callback, false, Pref.isEnableCollectDailyTotal(reactNativeContext) ? "google_fit_daily_total" : "google_fit", error);
            }
        });
    }

    /*
     * Enable auto sync of Google Fit data
     * @param callback is the callback
     * */
    @ReactMethod
    public void enableAutoSyncData(final Callback callback) {
        // Sets the manager's auto-sync flag and answers {success: true}.
        if (googleFitManager == null) {
            callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        googleFitManager.enableSyncGGFitData();
        WritableMap object = new WritableNativeMap();
        object.putBoolean("success", true);
        callback.invoke(object);
    }

    /*
     * Disable auto sync of Google Fit data
     * @param callback is the callback
     * */
    @ReactMethod
    public void disableAutoSyncData(final Callback callback) {
        if (googleFitManager == null) {
            callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        googleFitManager.disableSyncGGFitData();
        WritableMap object = new WritableNativeMap();
        object.putBoolean("success", true);
        callback.invoke(object);
    }

    @ReactMethod
    public void updateAccessToken(ReadableMap map) {
        // Takes the map's "password" entry as the new access token. A null map, an uninitialised
        // manager, or a null or empty value leaves the token unchanged.
        if (map != null && googleFitManager != null) {
            if (map.getString("password") != null) {
                String accessToken = map.getString("password");

                if (!TextUtils.isEmpty(accessToken)) {
                    googleFitManager.setAccessToken(accessToken);
                }
            }
        }
    }

    @ReactMethod
    public void initModule(final Callback callback) {
        // Reuses an existing manager; the first call builds it from the current activity, and
        // later calls keep that one.
        if (googleFitManager == null) {
            googleFitManager = new GoogleFitManager(getCurrentActivity());
        }

        // Loads the token asynchronously. The callback gets {success: true} after the token is
        // stored in the manager, or {error: message} on failure.
        Utils.getAccessToken(getReactApplicationContext(), new GetAccessTokenListener() {
            @Override
            public void onSuccess(String accessToken) {
                googleFitManager.setAccessToken(accessToken);

                WritableMap object = new WritableNativeMap();
                object.putBoolean("success", true);
                callback.invoke(object);
            }

            @Override
            public void onFailure(String errorMsg) {
                WritableMap object = new WritableNativeMap();
                object.putString("error", errorMsg);
                callback.invoke(object);
            }
        });
    }

    @ReactMethod
    public void clearModule() {
        // Creates a manager if none exists, so the reset steps below always have one to act on.
        if (googleFitManager == null) {
            googleFitManager = new GoogleFitManager(getCurrentActivity());
        }

        // The reset order is: empty token, auto sync off, daily-total collection back on, then the
        // SDK disconnect, whose listener results are all ignored.
        googleFitManager.setAccessToken("");
        googleFitManager.disableSyncGGFitData();
        Pref.setEnableCollectDailyTotal(getReactApplicationContext(), true);
        googleFitManager.disconnectGoogleFitSDK(getReactApplicationContext(), new GoogleFitAPIListener() {
            @Override
            public void onGoogleFitConnected(boolean isConnected, String errorMessage) {

            }

            @Override
            public void onPermission(boolean isEnabled, String message) {
            }

            @Override
            public void onGoogleFitDisconnected(boolean isSuccess, String errorMessage) {

            }
        });
    }

    @ReactMethod
    public void enableDailyTotal() {
        // This stored flag also decides which tag syncGoogleFitDataToServer uses for failures.
        Pref.setEnableCollectDailyTotal(getReactApplicationContext(), true);
    }

    @ReactMethod
    public void disableDailyTotal() {
        Pref.setEnableCollectDailyTotal(getReactApplicationContext(), false);
    }
}
