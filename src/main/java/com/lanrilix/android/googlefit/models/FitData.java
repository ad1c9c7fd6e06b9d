package com.lanrilix.android.googlefit.models;

import java.util.List;

/**
 * One bucket of a read: the activity and its time span, in epoch milliseconds.
 */
public class FitData {
    public String activity;
    public long startTime;
    public long endTime;
    public List<FitDataSet> fitDataSets;
}
