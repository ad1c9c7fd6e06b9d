// Stand-in for Google Fit (play-services-fitness, not served): a small working replacement. The device's store of
// recorded data points (steps, distance, calories) lives in the app's private storage; reads aggregate it.
// Data gets in the way a device records it: the host's part (the start example, a test) calls record.
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class Fitness {
    /** A point the device recorded: a value of one data type over [start, end) ms, during an activity. */
    static class Recorded {
        String type;
        String activity;
        long start;
        long end;
        float value;
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(context, account);
    }

    public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
        return new ConfigClient(context);
    }

    public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account) {
        return new RecordingClient(account);
    }

    /** Device side: records steps, metres or kilocalories over [startMillis, endMillis) during an activity. */
    public static synchronized void record(Context context, String activity, DataType type, long startMillis,
                                           long endMillis, float value) {
        Recorded point = new Recorded();
        point.type = type.getName();
        point.activity = activity;
        point.start = startMillis;
        point.end = endMillis;
        point.value = value;
        List<Recorded> points = recorded(context);
        points.add(point);
        store(context).edit().putString("points", new Gson().toJson(points)).apply();
    }

    /** The recorded points, read by HistoryClient and LocalRecordingClient. */
    static synchronized List<Recorded> recorded(Context context) {
        String json = store(context).getString("points", "[]");
        return new Gson().fromJson(json, new TypeToken<ArrayList<Recorded>>() { }.getType());
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_fit_store", Context.MODE_PRIVATE);
    }
}
