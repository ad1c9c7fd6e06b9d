/*
 * One reading in a FitDataSet: its time span, its sources and its named values.
 */
package com.lanrilix.android.googlefit.models;

import java.util.List;

public class FitDataPoint {
    public long startTime;
    public long endTime;
    public FitDataSource fitDataSource;
    public FitDataSource originalFitDataSource;
    public List<FitDataField> fitDataFields;
}
