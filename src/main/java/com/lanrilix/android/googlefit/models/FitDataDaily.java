package com.lanrilix.android.googlefit.models;

/**
 * One day's totals as the server takes them; a day without data keeps "0".
 */
public class FitDataDaily {
    public String date;
    public String steps = "0";
    public String distance = "0";
    public String calories = "0";
    public FitDataSource fitDataSource;
    public FitDataSource originalFitDataSource;
    public boolean isForcedSync;
}
