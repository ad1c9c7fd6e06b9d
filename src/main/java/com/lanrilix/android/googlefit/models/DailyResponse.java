package com.lanrilix.android.googlefit.models;

public class DailyResponse {
    // minutes between background syncs, 0 keeps the current period
    public int backgroundFrequency;
    public String lastSyncedTime;
}
