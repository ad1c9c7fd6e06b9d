/*
 * A result for JavaScript is either a success with a list of days or a failure with an error text,
 * and whichever constructor is used leaves the other field null.
 */
package com.lanrilix.android.googlefit.models;

import java.util.List;

/**
 * What asyncSyncAndReturnTotalDataNow hands JavaScript, as JSON.
 */
public class DailyCallback {
    public boolean success;
    public List<FitDataDaily> data;
    public String error;

    public DailyCallback(boolean success, List<FitDataDaily> data) {
        this.success = success;
        this.data = data;
    }

    public DailyCallback(boolean success, String error) {
        this.success = success;
        this.error = error;
    }
}
