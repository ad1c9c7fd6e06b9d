/*
 * The server's status answer: outcome, error, connection status and last sync times.
 */
package com.lanrilix.android.googlefit.models;

public class StatusResponse {
    public boolean success;
    public String errMsg;
    public String connectionStatus;
    public String lastSyncedTime;
    public String lastSyncedDailyTotalTime;
}
