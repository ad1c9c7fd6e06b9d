/*
 * The data points of one set in a FitData bucket.
 */
package com.lanrilix.android.googlefit.models;

import java.util.List;

public class FitDataSet {
    public List<FitDataPoint> dataPoints;
}
