/*
 * Callback of a post to the server, with one success method per data kind (raw buckets, daily
 * totals) and one failure with an error text.
 */
package com.lanrilix.android.googlefit.listeners;

import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;

import java.util.List;

public interface PostDataToServerListener {
    void onSuccessPostDataToServer(List<FitData> data);

    void onSuccessPostDailyTotalToServer(List<FitDataDaily> dailyData);

    void onFailedPostDataToServer(String error);
}
