/*
 * Callback of a Google Fit read: raw buckets in one mode, daily totals in the other, or the
 * exception that stopped the read.
 */
package com.lanrilix.android.googlefit.listeners;

import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;

import java.util.List;

public interface GetDataGGFitListener {
    void onSuccessGetGoogleFitData(List<FitData> fitDataList);

    void onSuccessGetDailyTotal(List<FitDataDaily> dailyTotalList);

    void onFailedGetGoogleFitData(Exception ex);
}
