package com.lanrilix.android.googlefit.models;

import java.util.List;

/**
 * One window of a sync: its span, what was read for it, and how often its read was retried.
 */
public class GoogleFitDataRequest {
    public long startTime;
    public long endTime;
    public List<FitData> data;
    public FitDataDaily dataDaily;
    public int limitRetry;

    public GoogleFitDataRequest(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
