/*
 * Connects the app to Google Fit, reads step, distance and calorie aggregates from the Fit history
 * API, and sends them, along with a connection status, to the app's server through ServerAPI. One
 * shared instance comes from getInstance, and setupGoogleFitSDK must run first so that serverAPI,
 * account and fitnessOptions are set. accessGoogleFit asks the server for the last synced time,
 * then requestDataGoogleFit splits the span from that time up to now into per-day
 * GoogleFitDataRequest slices, holds them in requestList, and reads each slice asynchronously. The
 * check methods report to the listener once every slice has data. Daily-total mode, chosen through
 * Pref, buckets each read by day instead of by activity, and in that mode the server's reply can
 * reschedule the periodic WorkManager job.
 */
package com.lanrilix.android.googlefit.helpers;

import static com.google.android.gms.fitness.data.DataType.AGGREGATE_CALORIES_EXPENDED;
import static com.google.android.gms.fitness.data.DataType.AGGREGATE_DISTANCE_DELTA;
import static com.google.android.gms.fitness.data.DataType.AGGREGATE_STEP_COUNT_DELTA;
import static com.google.android.gms.fitness.data.DataType.TYPE_CALORIES_EXPENDED;
import static com.google.android.gms.fitness.data.DataType.TYPE_DISTANCE_DELTA;
import static com.google.android.gms.fitness.data.DataType.TYPE_STEP_COUNT_DELTA;
import static com.lanrilix.android.googlefit.Constants.FORMAT_DATE_UTC;
import static com.lanrilix.android.googlefit.Constants.MAX_RETRIES;
import static com.lanrilix.android.googlefit.utils.Utils.isNetworkAvailable;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.lanrilix.android.googlefit.Dependence;
import com.lanrilix.android.googlefit.Pref;
import com.lanrilix.android.googlefit.R;
import com.lanrilix.android.googlefit.data_type.ConnectionStatus;
import com.lanrilix.android.googlefit.enum_data.DailyCallbackError;
import com.lanrilix.android.googlefit.listeners.ConnectionStatusListener;
import com.lanrilix.android.googlefit.listeners.GetDataGGFitListener;
import com.lanrilix.android.googlefit.listeners.GoogleFitAPIListener;
import com.lanrilix.android.googlefit.listeners.PostDataToServerListener;
import com.lanrilix.android.googlefit.listeners.PostStatusToServerListener;
import com.lanrilix.android.googlefit.models.DailyResponse;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;
import com.lanrilix.android.googlefit.models.GoogleFitDataRequest;
import com.lanrilix.android.googlefit.models.PostStatusBody;
import com.lanrilix.android.googlefit.models.StatusResponse;
import com.lanrilix.android.googlefit.network.ServerAPI;
import com.lanrilix.android.googlefit.permission.PermissionCallback;
import com.lanrilix.android.googlefit.permission.PermissionUtil;
import com.lanrilix.android.googlefit.utils.Utils;
import com.lanrilix.android.googlefit.worker.GoogleFitWorkerManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GoogleFitHelper {
    public String accessToken;
    /**
     * Reassigned by initGoogleAccountAccess and checkAccessGoogleFit. Subscribing, connecting and
     * every history read return early while it is null.
     */
    public GoogleSignInAccount account;
    /**
     * Null until setupGoogleFitSDK runs. checkAccessGoogleFit, connectGoogleFitSDK and
     * revokeGoogleFitSDK all test it for null.
     */
    public FitnessOptions fitnessOptions;
    /**
     * Shared by every asynchronous read callback. Each call to requestDataGoogleFit(Context,
     * String, ...) replaces it, and the check methods always scan whatever list the field holds
     * when a read finishes, not the list that was current when the read started.
     */
    private ArrayList<GoogleFitDataRequest> requestList = null;
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static GoogleFitHelper instance;
    private static final String TAG = "GoogleFitHelper";

    private ServerAPI serverAPI;
    /**
     * Static flag that allows one post at a time. It is set before the post is enqueued and
     * cleared in both the success and failure callbacks. While it is true, postDataToServer and
     * postDailyTotalToServer return without calling their listener.
     */
    public static Boolean isSyncing = false;

    /**
     * The constructor is private, so callers must go through getInstance.
     */
    private GoogleFitHelper() {
    }

    /**
     * Must run before any server call, because serverAPI stays null until this line. It also
     * builds the Fit options and account that the read methods require.
     */
    public void setupGoogleFitSDK(@NonNull Context context) {
        Dependence.getInstance();
        serverAPI = Dependence.serverAPI;
        initGoogleAccountAccess(context);
    }

    /**
     * Asks for read access to step deltas, aggregated step counts and distance deltas. The account
     * is looked up for those options, so it carries whatever grants the user has already given.
     */
    private void initGoogleAccountAccess(Context context) {
        fitnessOptions = FitnessOptions.builder()
                .addDataType(TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                .build();

        account = GoogleSignIn.getAccountForExtension(context, fitnessOptions);
    }

    /**
     * Lazy singleton: the first call creates the helper, and every later call returns that same
     * object.
     */
    public static GoogleFitHelper getInstance() {
        if (instance == null) {
            instance = new GoogleFitHelper();
        }
        return instance;
    }

    /**
     * Returns silently when data is null or empty or the context is null. When offline, the
     * listener gets the localized no-connection string. On a successful HTTP status, the listener
     * receives the same list that was posted.
     */
    public void postDataToServer(@NonNull Context context, List<FitData> data, PostDataToServerListener listener) {
        if (data == null || data.size() == 0 || context == null) {
            return;
        }

        if (!isNetworkAvailable(context)) {
            if (listener != null) {
                listener.onFailedPostDataToServer(context.getString(R.string.internet_connection_failed));
            }
        } else {
            // If another post is still in flight, this call is dropped and the listener is never
            // called.
            if (!isSyncing) {
                isSyncing = true;
                APIHelper.enqueueWithRetry(serverAPI.postDataToServer(data), new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        isSyncing = false;
                        if (response.isSuccessful()) {
                            if (listener != null) {
                                listener.onSuccessPostDataToServer(data);
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailedPostDataToServer(response.message());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        isSyncing = false;
                        if (listener != null) {
                            listener.onFailedPostDataToServer(t.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Unlike postDataToServer, an empty list is still posted here. Failures are reported as
     * DailyCallbackError names instead of server messages, so callers can match on them.
     */
    public void postDailyTotalToServer(@NonNull Context context, List<FitDataDaily> data, PostDataToServerListener listener, boolean isForceSync) {
        if (data == null || context == null) {
            return;
        }

        if (!isNetworkAvailable(context)) {
            if (listener != null) {
                listener.onFailedPostDataToServer(DailyCallbackError.NO_INTERNET_CONNECTION.toString());
            }
        } else {
            if (!isSyncing) {
                isSyncing = true;
                // A forced sync marks each caller-supplied item before sending, which changes the
                // caller's objects in place.
                if (isForceSync) {
                    for (FitDataDaily fitDataDaily : data) {
                        fitDataDaily.isForcedSync = true;
                    }
                }
                APIHelper.enqueueWithRetry(serverAPI.postDailyTotalToServer(data), new Callback<DailyResponse>() {
                    @Override
                    public void onResponse(Call<DailyResponse> call, Response<DailyResponse> response) {
                        isSyncing = false;
                        if (response.isSuccessful() && response.body() != null) {
                            DailyResponse body = response.body();
                            // The server's backgroundFrequency may reschedule the background
                            // worker. The server's lastSyncedTime is saved only when it is
                            // non-empty, so an empty reply keeps the previously saved value.
                            checkPeriodicTime(context, body.backgroundFrequency);
                            if (!TextUtils.isEmpty(body.lastSyncedTime)) {
                                Pref.saveLatestSyncDailyTotalTime(context, body.lastSyncedTime);
                            }

                            if (listener != null) {
                                listener.onSuccessPostDailyTotalToServer(data);
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailedPostDataToServer(DailyCallbackError.POST_DATA_FAILED.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DailyResponse> call, Throwable t) {
                        isSyncing = false;
                        if (listener != null) {
                            // For transport failures, the throwable's message is appended after a
                            // newline to the POST_DATA_FAILED name.
                            listener.onFailedPostDataToServer(DailyCallbackError.POST_DATA_FAILED.toString() + "\n" + t.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts the status name without the isSyncing guard or the retry helper. It returns without
     * any callback when the status or the listener is null.
     */
    public void postStatusToServer(@NonNull Context context, ConnectionStatus connectionStatus, PostStatusToServerListener statusListener) {
        if (context == null || statusListener == null || connectionStatus == null) {
            return;
        }

        if (!isNetworkAvailable(context)) {
            statusListener.onFailedPostStatusToServer(context.getString(R.string.internet_connection_failed));
        } else {
            PostStatusBody postStatusBody = new PostStatusBody(connectionStatus.toString());
            serverAPI.postStatusToServer(postStatusBody).enqueue(new Callback<StatusResponse>() {
                @Override
                public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {

                    // Success needs an HTTP success, a body, and the body's success flag. A body
                    // with success false reports the server's errMsg.
                    if (response.isSuccessful() && response.body() != null) {
                        StatusResponse statusBody = response.body();
                        if (statusBody.success) {
                            statusListener.onSuccessPostStatusToServer(true, null);
                        } else {
                            statusListener.onFailedPostStatusToServer(statusBody.errMsg);
                        }
                    } else {
                        statusListener.onFailedPostStatusToServer(response.message());
                    }
                }

                @Override
                public void onFailure(Call<StatusResponse> call, Throwable t) {
                    statusListener.onFailedPostStatusToServer(t.getMessage());
                }
            });
        }
    }

    public void getStatusFromServer(@NonNull Context context, ConnectionStatusListener connectionStatusListener) {
        if (context == null || connectionStatusListener == null) {
            return;
        }

        if (!isNetworkAvailable(context)) {
            connectionStatusListener.onFailureConnectionStatus(context.getString(R.string.internet_connection_failed));
        } else {
            Log.d(TAG, "getStatusFromServer: https://api.example/appv2/");
            serverAPI.getStatusFromServer().enqueue(new Callback<StatusResponse>() {
                @Override
                public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                    // All four conditions must hold, so a successful reply with an empty status
                    // string is reported as a failure.
                    if (response.isSuccessful() && response.body() != null && !TextUtils.isEmpty(response.body().connectionStatus) && response.body().success) {
                        try {
                            // The server's status string is lowercased and matched against the
                            // ConnectionStatus constant names. An unknown value makes valueOf
                            // throw, and that case is reported with the HTTP message.
                            ConnectionStatus connectionStatus = ConnectionStatus.valueOf(response.body().connectionStatus.toLowerCase());
                            connectionStatusListener.onSuccessGetConnectionStatus(connectionStatus, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            connectionStatusListener.onFailureConnectionStatus(response.message());
                        }
                    } else {
                        connectionStatusListener.onFailureConnectionStatus(response.message());
                    }
                }

                @Override
                public void onFailure(Call<StatusResponse> call, Throwable t) {
                    Log.d(TAG, "onFailure: " + t.getMessage());
                    connectionStatusListener.onFailureConnectionStatus(t.getMessage());
                }
            });
        }
    }

    /**
     * The caller's Callback receives the raw status reply, which carries both lastSyncedTime and
     * lastSyncedDailyTotalTime.
     */
    public void getLastSyncedTimeFromServer(@NonNull Context context, Callback<StatusResponse> lastSyncedTimeListener) {
        if (context == null || lastSyncedTimeListener == null) {
            return;
        }

        if (!isNetworkAvailable(context)) {
            // When offline, onFailure is invoked synchronously with a fresh, unexecuted Call and a
            // NetworkErrorException, so the callback handles it the same way as a transport
            // failure.
            lastSyncedTimeListener.onFailure(serverAPI.getStatusFromServer(), new NetworkErrorException(context.getString(R.string.internet_connection_failed)));
        } else {
            serverAPI.getStatusFromServer().enqueue(lastSyncedTimeListener);
        }
    }

    /**
     * Subscribes the Fit recording client to activity segments. The outcome is only logged and
     * nothing is reported to the caller.
     */
    public void subscribeToFitnessData(@NonNull Context context) {
        if (context == null || account == null) {
            return;
        }

        Fitness.getRecordingClient(context, account)
                .subscribe(DataType.TYPE_ACTIVITY_SEGMENT)
                .addOnSuccessListener(unused -> Log.i(TAG, "Successfully subscribed!"))
                .addOnFailureListener(e -> Log.i(TAG, "There was a problem subscribing."));
    }

    public void cancelGetDataWorker(@NonNull Context context) {
        if (context == null) {
            return;
        }
        // The tag must match the one that startGetDataWorker attaches with addTag.
        WorkManager.getInstance(context).cancelAllWorkByTag("GoogleFitWorkerManager");
    }


    /**
     * Refreshes the account field as a side effect and returns true only when the granted scopes
     * cover fitnessOptions.
     */
    public boolean checkAccessGoogleFit(@NonNull Context context) {
        if (context == null) {
            return false;
        }
        account = GoogleSignIn.getAccountForExtension(context, fitnessOptions);
        return fitnessOptions != null && GoogleSignIn.hasPermissions(account, fitnessOptions);
    }

    /**
     * Does nothing unless Pref says syncing is enabled. It runs only while the network is
     * connected, and its first run comes 15 minutes after scheduling.
     */
    public void startGetDataWorker(@NonNull Context context) {
        if (!Pref.isSyncGoogleFitData(context)) {
            return;
        }

        WorkManager workManager = WorkManager.getInstance(context);

        Constraints constraint = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        long periodMillis;
        // In daily-total mode the period comes from the server-driven value that checkPeriodicTime
        // saves. Otherwise it is 15 minutes, which is the shortest period WorkManager allows for
        // periodic work.
        if (Pref.isEnableCollectDailyTotal(context)) {
            periodMillis = Pref.getPeriodicTime(context);
        } else {
            periodMillis = TimeUnit.MINUTES.toMillis(15);
        }

        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(GoogleFitWorkerManager.class, periodMillis, TimeUnit.MILLISECONDS)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setConstraints(constraint)
                .addTag("GoogleFitWorkerManager")
                .build();

        // REPLACE swaps out any scheduled job with the same unique name, so calling this again
        // reschedules the job instead of adding a second one.
        workManager.enqueueUniquePeriodicWork("GoogleFitWorkerManager", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Picks the runtime permissions by API level. Below Q it asks for location plus storage read
     * and write. From Q it asks for location, storage read and activity recognition. From TIRAMISU
     * it asks for location and activity recognition only.
     */
    private void requestPermission(@NonNull Context context, PermissionCallback permissionCallback) {
        if (context == null) {
            return;
        }
        String[] permissions;
        permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACTIVITY_RECOGNITION,
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACTIVITY_RECOGNITION,
            };
        }

        PermissionUtil.checkGroup(context, permissionCallback, permissions);
    }

    /**
     * Records the current UTC time locally before anything else. requestDataGoogleFit falls back
     * to that time when the server has no sync time, so a fresh connection reads data only from
     * this moment on.
     */
    public void connectGoogleFitSDK(@NonNull final Activity activity, @NonNull final GoogleFitAPIListener googleFitAPIListener) {
        if (activity == null || account == null || fitnessOptions == null || googleFitAPIListener == null) {
            return;
        }

        Pref.saveLocalLatestSyncTime(activity, Utils.getCurrentUTCTime());

        initGoogleAccountAccess(activity);
        requestPermission(activity, new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                // Once the runtime permissions are granted, a missing Fit grant launches the
                // consent screen. Its result arrives in the activity's onActivityResult, and
                // checkConnectAndAccessGoogleFit turns that result code into listener calls.
                if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
                    GoogleSignIn.requestPermissions(activity, 1000, account, fitnessOptions);
                } else {
                    googleFitAPIListener.onGoogleFitConnected(true, null);
                }
            }

            @Override
            public void onPermissionDenied() {
                Log.e(TAG, "Permission is denied!");
                googleFitAPIListener.onPermission(false, activity.getString(R.string.permission_denied));
            }
        });
    }

    /**
     * First step of a fetch. It checks the network, asks the server for the last synced time, then
     * hands that time to requestDataGoogleFit.
     */
    public void accessGoogleFit(@NonNull Context context, GetDataGGFitListener listener, boolean isForcedSync) {
        if (listener == null || context == null) {
            return;
        }

        if (!isNetworkAvailable(context)) {
            listener.onFailedGetGoogleFitData(new NetworkErrorException(context.getString(R.string.internet_connection_failed)));
        } else {
            getLastSyncedTimeFromServer(context, new Callback<StatusResponse>() {
                @Override
                public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        String lastSyncedTime = response.body().lastSyncedTime;
                        // In daily-total mode, a non-empty server daily time is stored first and
                        // then read back from Pref. An empty server value therefore falls back to
                        // the time saved earlier.
                        if (Pref.isEnableCollectDailyTotal(context)) {
                            if (!TextUtils.isEmpty(response.body().lastSyncedDailyTotalTime)) {
                                Pref.saveLatestSyncDailyTotalTime(context, response.body().lastSyncedDailyTotalTime);
                            }
                            lastSyncedTime = Pref.getLatestSyncDailyTotalTime(context);
                        }

                        requestDataGoogleFit(context, lastSyncedTime, listener, isForcedSync);
                    } else {
                        listener.onFailedGetGoogleFitData(new Exception(response.message()));
                    }
                }

                @Override
                public void onFailure(Call<StatusResponse> call, Throwable t) {
                    listener.onFailedGetGoogleFitData(new Exception(t.getMessage()));
                }
            });
        }
    }

    /**
     * Chooses the start time, splits the span up to now into slices, and fires one read per slice.
     * Results come back through the completion checks. A ParseException is only logged, and the
     * listener is not told.
     */
    public void requestDataGoogleFit(@NonNull Context context, String lastSyncedTime, GetDataGGFitListener listener, boolean isForcedSync) {
        try {
            // An empty time or a zero date from the server is replaced by the locally saved
            // connect time, and if that is also empty, by the current UTC time.
            if (lastSyncedTime.equals("0000-00-00 00:00:00") || lastSyncedTime.contains("0000-00-00") || lastSyncedTime.equals("")) {
                lastSyncedTime = Pref.getLocalLatestSyncTime(context);
                if (lastSyncedTime.equals("")) {
                    lastSyncedTime = Utils.getCurrentUTCTime();
                }
            }

            if (Pref.isEnableCollectDailyTotal(context)) {
                requestList = separateUnitTimeForDailyTotal(Utils.getFormattedTimeDate(lastSyncedTime));
            } else {
                requestList = separateUnitTime(Utils.getFormattedTimeDate(lastSyncedTime));
            }

            // When the start time is later than now, the list is empty and no read is issued.
            if (!requestList.isEmpty()) {
                boolean isEnableCollectDailyTotal = Pref.isEnableCollectDailyTotal(context);
                for (GoogleFitDataRequest googleFitDataRequest : requestList) {
                    if (isEnableCollectDailyTotal) {
                        requestDailyTotalGoogleFit(context, googleFitDataRequest, listener);
                    } else {
                        requestDataGoogleFit(context, googleFitDataRequest, listener);
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the span into one request per calendar day. Example: with since set to yesterday
     * 22:30 and now at today 10:00, the first slice runs from yesterday 22:30 to the end of
     * yesterday. The second runs from the start of today to 10:00, and because that day's end is
     * after now, the loop stops there with two slices.
     */
    private ArrayList<GoogleFitDataRequest> separateUnitTime(String sinceDate) {
        ArrayList<GoogleFitDataRequest> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        DateFormat formatter = new SimpleDateFormat(FORMAT_DATE_UTC, Locale.ENGLISH);

        Date current = calendar.getTime();
        boolean toCurrent = true;
        while (toCurrent) {
            try {
                Date next = formatter.parse(sinceDate);
                Date end = formatter.parse(sinceDate);

                if (next != null) {
                    // A start later than now ends the loop without adding a slice.
                    if (next.after(current)) {
                        break;
                    }

                    end = Utils.atEndOfDay(end);

                    // The day that contains now is cut off at now and ends the loop.
                    if (end.after(current)) {
                        GoogleFitDataRequest request = new GoogleFitDataRequest(next.getTime(), current.getTime());
                        result.add(request);
                        toCurrent = false;
                    } else {
                        GoogleFitDataRequest request = new GoogleFitDataRequest(next.getTime(), end.getTime());
                        result.add(request);
                    }
                    // The next slice begins at the start of the day after this slice's end, so
                    // slices never overlap.
                    sinceDate = formatter.format(Utils.atStartOfDay(Utils.getNextDay(end)));
                } else {
                    break;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * Same per-day split as separateUnitTime, except each slice starts at midnight of its day. In
     * the example above, the first slice covers all of yesterday from 00:00 rather than from
     * 22:30, so the daily buckets hold whole-day totals.
     */
    private ArrayList<GoogleFitDataRequest> separateUnitTimeForDailyTotal(String sinceDate) {
        ArrayList<GoogleFitDataRequest> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        DateFormat formatter = new SimpleDateFormat(FORMAT_DATE_UTC, Locale.ENGLISH);

        Date current = calendar.getTime();
        boolean toCurrent = true;
        while (toCurrent) {
            try {
                Date next = formatter.parse(sinceDate);
                Date end = formatter.parse(sinceDate);

                if (next != null) {
                    if (next.after(current)) {
                        break;
                    }

                    end = Utils.atEndOfDay(end);

                    if (end.after(current)) {
                        GoogleFitDataRequest request = new GoogleFitDataRequest(Utils.atStartOfDay(next).getTime(), current.getTime());
                        result.add(request);
                        toCurrent = false;
                    } else {
                        GoogleFitDataRequest request = new GoogleFitDataRequest(Utils.atStartOfDay(next).getTime(), end.getTime());
                        result.add(request);
                    }
                    sinceDate = formatter.format(Utils.atStartOfDay(Utils.getNextDay(end)));
                } else {
                    break;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        return result;
    }


    /**
     * Runs after each slice's read succeeds. It reports only when every slice in requestList has
     * data, and then merges all the rows and sorts them by ascending endTime. If a slice fails for
     * good, its data stays null and this success callback never fires for that list.
     */
    private void checkDataAlreadyToPost(GetDataGGFitListener listener) {
        if (requestList != null && requestList.size() > 0) {
            List<FitData> list = new ArrayList<>();
            boolean done = true;
            for (GoogleFitDataRequest googleFitDataRequest : requestList) {
                if (googleFitDataRequest.data == null) {
                    // not ready
                    done = false;
                } else {
                    list.addAll(googleFitDataRequest.data);
                }
            }

            if (done) {
                Collections.sort(list, (item1, item2) -> Long.compare(item1.endTime, item2.endTime));
                listener.onSuccessGetGoogleFitData(list);
            }
        }
    }

    private void checkDailyTotalAlreadyToPost(GetDataGGFitListener listener) {
        if (requestList != null && requestList.size() > 0) {
            List<FitDataDaily> list = new ArrayList<>();
            boolean done = true;
            for (GoogleFitDataRequest googleFitDataRequest : requestList) {
                if (googleFitDataRequest.dataDaily == null) {
                    // not ready
                    done = false;
                } else {
                    // A day whose calories, steps and distance are all the string "0" counts as
                    // ready but is left out of the result.
                    if (!(googleFitDataRequest.dataDaily.calories.equals("0") && googleFitDataRequest.dataDaily.steps.equals("0") && googleFitDataRequest.dataDaily.distance.equals("0"))) {
                        list.add(googleFitDataRequest.dataDaily);
                    }
                }
            }

            if (done) {
                Collections.sort(list, (item1, item2) -> {
                    long syncDateMillisecond1 = 0;
                    long syncDateMillisecond2 = 0;
                    try {
                        syncDateMillisecond1 = Utils.getMillisecond(item1.date);
                        syncDateMillisecond2 = Utils.getMillisecond(item2.date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The arguments are compared in reverse order, so the newest date comes first.
                    // If a date cannot be parsed, both keys stay 0 and the pair compares as equal.
                    return Long.compare(syncDateMillisecond2, syncDateMillisecond1);
                });
                listener.onSuccessGetDailyTotal(list);
            }
        }
    }

    /**
     * Reads one slice. Steps come from the estimated_steps derived stream of Google Play services,
     * and distance and calories come from their aggregates. Buckets are split by activity type
     * with a one-minute minimum segment, and server queries let data that is not on the device be
     * included.
     */
    public void requestDataGoogleFit(@NonNull Context context, GoogleFitDataRequest googleFitDataRequest, GetDataGGFitListener listener) {
        if (listener == null || account == null || context == null || googleFitDataRequest == null) {
            return;
        }

        DataSource ESTIMATED_STEP_DELTAS = new DataSource.Builder()
                .setDataType(TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .setAppPackageName("com.google.android.gms")
                .build();

        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(ESTIMATED_STEP_DELTAS, AGGREGATE_STEP_COUNT_DELTA)
                .aggregate(TYPE_DISTANCE_DELTA, AGGREGATE_DISTANCE_DELTA)
                .aggregate(TYPE_CALORIES_EXPENDED, AGGREGATE_CALORIES_EXPENDED)
                .setTimeRange(googleFitDataRequest.startTime, googleFitDataRequest.endTime, TimeUnit.MILLISECONDS)
                .bucketByActivityType(1, TimeUnit.MINUTES)
                .enableServerQueries()
                .build();

        Fitness.getHistoryClient(context, account).readData(readRequest).addOnSuccessListener(dataReadResponse -> {
            Log.d(TAG, "addOnSuccessListener: " + dataReadResponse);
            googleFitDataRequest.data = ParseHelper.parseData(dataReadResponse);
            checkDataAlreadyToPost(listener);
        }).addOnFailureListener(e -> {
            Log.d(TAG, "addOnFailureListener: " + e);
            // Each slice keeps its own retry count. A failed read is issued again until limitRetry
            // reaches MAX_RETRIES, and only then is the error passed to the listener.
            if (googleFitDataRequest.limitRetry < MAX_RETRIES) {
                googleFitDataRequest.limitRetry++;
                requestDataGoogleFit(context, googleFitDataRequest, listener);
            } else {
                listener.onFailedGetGoogleFitData(e);
            }
        });
    }

    /**
     * Maps a consent-screen result to listener calls: RESULT_OK counts as connected, and any other
     * code counts as permission denied.
     */
    public void checkConnectAndAccessGoogleFit(int resultCode, @NonNull final Context context, @NonNull final GoogleFitAPIListener googleFitAPIListener) {
        if (googleFitAPIListener == null || context == null) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            googleFitAPIListener.onGoogleFitConnected(true, null);
        } else {
            googleFitAPIListener.onPermission(false, context.getString(R.string.permission_denied));
        }
    }

    /**
     * Disables Fit for the account through the config client and reports the outcome through
     * onGoogleFitDisconnected.
     */
    public void disconnectGoogleFitSDK(@NonNull final Context context, @NonNull final GoogleFitAPIListener googleFitAPIListener) {
        if (googleFitAPIListener == null) {
            return;
        }

        if (context == null || account == null) {
            googleFitAPIListener.onGoogleFitDisconnected(false, context.getString(R.string.something_went_wrong));
            return;
        }

        Fitness.getConfigClient(context, account)
                .disableFit()
                .addOnSuccessListener(unused -> {
                    Log.d(TAG, "disconnectGoogleFitSDK success: " + unused);
                    googleFitAPIListener.onGoogleFitDisconnected(true, null);
                })
                .addOnFailureListener(e -> {
                    if (e instanceof ApiException) {
                        // An ApiException without a message returns here, and the listener is not
                        // called.
                        if (e.getMessage() == null) {
                            return;
                        }

                        Log.d(TAG, "disconnectGoogleFitSDK failure: " + e.getMessage());
                        ApiException apiException = (ApiException) e;
                        // A SIGN_IN_REQUIRED failure is reported as a successful disconnect. Any
                        // other status code is reported as a failure with its message.
                        if (apiException.getStatusCode() != CommonStatusCodes.SIGN_IN_REQUIRED) {
                            googleFitAPIListener.onGoogleFitDisconnected(false, "Failed: " + e.getMessage());
                        } else {
                            googleFitAPIListener.onGoogleFitDisconnected(true, null);
                        }
                    } else {
                        googleFitAPIListener.onGoogleFitDisconnected(false, "Failed: " + e.getMessage());
                    }
                });
    }

    /**
     * Revokes access for a sign-in client built with the Fit options as an extension. Both
     * outcomes go to onGoogleFitDisconnected.
     */
    public void revokeGoogleFitSDK(@NonNull final Context context, @NonNull final GoogleFitAPIListener googleFitAPIListener) {
        if (googleFitAPIListener == null) {
            return;
        }

        if (context == null || fitnessOptions == null) {
            googleFitAPIListener.onGoogleFitDisconnected(false, context.getString(R.string.something_went_wrong));
            return;
        }

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder()
                .addExtension(fitnessOptions)
                .build());
        googleSignInClient.revokeAccess().addOnSuccessListener((Void aVoid) -> {
                    Log.d(TAG, "revokeGoogleFitSDK: success " + aVoid);
                    googleFitAPIListener.onGoogleFitDisconnected(true, null);
                })
                .addOnFailureListener(e -> {
                    Log.d(TAG, "revokeGoogleFitSDK: failed " + e.getMessage());
                    googleFitAPIListener.onGoogleFitDisconnected(false, "Failed: " + e.getMessage());
                });
    }

    /**
     * Reads one daily-total slice. It uses the same sources as the per-activity read, but with one
     * bucket per day, and the parser also receives the slice's end time. Retries follow the same
     * per-slice limit as requestDataGoogleFit.
     */
    public void requestDailyTotalGoogleFit(@NonNull Context context, GoogleFitDataRequest googleFitDataRequest, GetDataGGFitListener listener) {
        if (listener == null || account == null || context == null || googleFitDataRequest == null) {
            return;
        }

        DataSource ESTIMATED_STEP_DELTAS = new DataSource.Builder()
                .setDataType(TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .setAppPackageName("com.google.android.gms")
                .build();

        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(ESTIMATED_STEP_DELTAS, AGGREGATE_STEP_COUNT_DELTA)
                .aggregate(TYPE_DISTANCE_DELTA, AGGREGATE_DISTANCE_DELTA)
                .aggregate(TYPE_CALORIES_EXPENDED, AGGREGATE_CALORIES_EXPENDED)
                .setTimeRange(googleFitDataRequest.startTime, googleFitDataRequest.endTime, TimeUnit.MILLISECONDS)
                .bucketByTime(1, TimeUnit.DAYS)
                .enableServerQueries()
                .build();

        Fitness.getHistoryClient(context, account).readData(readRequest).addOnSuccessListener(dataReadResponse -> {
            Log.d(TAG, "addOnSuccessListener - requestDailyTotalGoogleFit: " + dataReadResponse);
            googleFitDataRequest.dataDaily = ParseHelper.parseDataDaily(dataReadResponse, googleFitDataRequest.endTime);
            checkDailyTotalAlreadyToPost(listener);
        }).addOnFailureListener(e -> {
            Log.d(TAG, "addOnFailureListener: " + e);
            if (googleFitDataRequest.limitRetry < MAX_RETRIES) {
                googleFitDataRequest.limitRetry++;
                requestDailyTotalGoogleFit(context, googleFitDataRequest, listener);
            } else {
                listener.onFailedGetGoogleFitData(e);
            }
        });
    }

    /**
     * Takes a server frequency in minutes, and 0 leaves the schedule alone. Example: 30 becomes
     * 1,800,000 ms. If that differs from the stored period, the new value is saved and the worker
     * is cancelled by tag and started again, so it picks up the new period in daily-total mode.
     */
    public void checkPeriodicTime(Context context, int backgroundFrequency) {
        if (backgroundFrequency != 0) {
            long periodicTime = TimeUnit.MINUTES.toMillis(backgroundFrequency);
            if (periodicTime != Pref.getPeriodicTime(context)) {
                Pref.savePeriodicTime(context, periodicTime);
                cancelGetDataWorker(context);
                startGetDataWorker(context);
            }
        }
    }
}
