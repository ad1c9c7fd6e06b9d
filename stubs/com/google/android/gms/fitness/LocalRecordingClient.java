// Stand-in for Google Fit's on-device Recording API (play-services-fitness, not served): see FitnessLocal.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.LocalDataPoint;
import com.google.android.gms.fitness.data.LocalDataSet;
import com.google.android.gms.fitness.data.LocalDataType;
import com.google.android.gms.fitness.request.LocalDataReadRequest;
import com.google.android.gms.fitness.result.LocalDataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocalRecordingClient {
    /** The Google Play services version that on-device recording needs. */
    public static final int LOCAL_RECORDING_CLIENT_MIN_VERSION_CODE = 240200000;

    private final Context context;

    LocalRecordingClient(Context context) {
        this.context = context;
    }

    /** The recorded points of the request's data type that start in its time range. */
    public Task<LocalDataReadResponse> readData(LocalDataReadRequest request) {
        LocalDataType type = request.getDataType();
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<LocalDataPoint> points = new ArrayList<>();
        for (Fitness.Recorded point : Fitness.recorded(context)) {
            if (point.type.equals(type.getName()) && point.start >= start && point.start < end) {
                points.add(new LocalDataPoint(point.value));
            }
        }
        return Tasks.forResult(new LocalDataReadResponse(new LocalDataSet(type, points)));
    }
}
