// Stand-in for Google Fit's history client (play-services-fitness, not served): answers a read by aggregating the
// points the device recorded in the request's range (see Fitness), bucket by bucket.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    private final Context context;
    private final GoogleSignInAccount account;

    HistoryClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        // each aggregate: the type read, and the source it is read from (the device's own when none is named)
        Map<DataType, DataSource> aggregates = new LinkedHashMap<>();
        for (DataSource source : request.getAggregatedDataSources()) {
            aggregates.put(source.getDataType(), source);
        }
        for (DataType type : request.getAggregatedDataTypes()) {
            aggregates.put(type, new DataSource.Builder().setDataType(type).setType(DataSource.TYPE_RAW)
                    .setAppPackageName("com.google.android.gms").setDevice(Device.getLocalDevice(context)).build());
        }
        for (DataType type : aggregates.keySet()) {
            Scope needed = FitnessOptions.scopeOf(type, FitnessOptions.ACCESS_READ);
            if (!account.getGrantedScopes().contains(needed)) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            }
        }

        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long bucketMillis = request.getBucketDuration(TimeUnit.MILLISECONDS);
        List<Fitness.Recorded> inRange = new ArrayList<>();
        for (Fitness.Recorded point : Fitness.recorded(context)) {
            if (point.start >= start && point.start < end) {
                inRange.add(point);
            }
        }

        List<Bucket> buckets = new ArrayList<>();
        if (request.getBucketType() == Bucket.TYPE_TIME) {
            for (long from = start; from < end; from += bucketMillis) {
                long to = Math.min(from + bucketMillis, end);
                List<Fitness.Recorded> points = new ArrayList<>();
                for (Fitness.Recorded point : inRange) {
                    if (point.start >= from && point.start < to) {
                        points.add(point);
                    }
                }
                buckets.add(bucket("unknown", from, to, points, aggregates));
            }
        } else {
            // Activities here come from the label recorded with each point, while the real Fit API
            // takes them from activity segment data.
            Map<String, List<Fitness.Recorded>> byActivity = new LinkedHashMap<>();
            inRange.sort((a, b) -> Long.compare(a.start, b.start));
            for (Fitness.Recorded point : inRange) {
                byActivity.computeIfAbsent(point.activity, activity -> new ArrayList<>()).add(point);
            }
            for (Map.Entry<String, List<Fitness.Recorded>> activity : byActivity.entrySet()) {
                long from = Long.MAX_VALUE;
                long to = 0;
                long duration = 0;
                for (Fitness.Recorded point : activity.getValue()) {
                    from = Math.min(from, point.start);
                    to = Math.max(to, point.end);
                    duration += point.end - point.start;
                }
                if (duration >= bucketMillis) {
                    buckets.add(bucket(activity.getKey(), from, to, activity.getValue(), aggregates));
                }
            }
        }
        // The task is already complete when it is returned, while the real client finishes its
        // read later.
        return Tasks.forResult(new DataReadResponse(buckets));
    }

    /** One data set per aggregate, holding the sum of its points, or nothing when the bucket has none. */
    private Bucket bucket(String activity, long from, long to, List<Fitness.Recorded> points,
                          Map<DataType, DataSource> aggregates) {
        List<DataSet> dataSets = new ArrayList<>();
        for (Map.Entry<DataType, DataSource> aggregate : aggregates.entrySet()) {
            DataType type = aggregate.getKey();
            float sum = 0;
            boolean any = false;
            for (Fitness.Recorded point : points) {
                if (point.type.equals(type.getName())) {
                    sum += point.value;
                    any = true;
                }
            }
            List<DataPoint> dataPoints = new ArrayList<>();
            if (any) {
                DataSource aggregated = new DataSource.Builder().setDataType(type).setType(DataSource.TYPE_DERIVED)
                        .setAppPackageName("com.google.android.gms").setStreamName("aggregated").build();
                dataPoints.add(new DataPoint(aggregated, aggregate.getValue(), from, to,
                        new Value(type.getFields().get(0).getFormat(), sum)));
            }
            dataSets.add(new DataSet(dataPoints));
        }
        return new Bucket(activity, from, to, dataSets);
    }
}
