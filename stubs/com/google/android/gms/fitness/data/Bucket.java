// Stand-in for Google Fit's data model (play-services-fitness, not served): see com.google.android.gms.fitness.Fitness.
package com.google.android.gms.fitness.data;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** One bucket of an aggregated read: its activity ("unknown" for buckets by time), span and one data set per aggregate. */
public final class Bucket {
    public static final int TYPE_TIME = 1;
    public static final int TYPE_ACTIVITY_TYPE = 3;

    private final String activity;
    private final long startMillis;
    private final long endMillis;
    private final List<DataSet> dataSets;

    public Bucket(String activity, long startMillis, long endMillis, List<DataSet> dataSets) {
        this.activity = activity;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.dataSets = dataSets;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
