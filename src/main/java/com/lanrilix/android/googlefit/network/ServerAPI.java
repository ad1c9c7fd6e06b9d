/*
 * Declares Retrofit calls that upload distance samples, daily totals and a status body, and fetch
 * status back. The paths have no leading slash, so they resolve against the base URL the Retrofit
 * instance was built with.
 */
package com.lanrilix.android.googlefit.network;

import com.lanrilix.android.googlefit.models.DailyResponse;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;
import com.lanrilix.android.googlefit.models.PostStatusBody;
import com.lanrilix.android.googlefit.models.StatusResponse;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ServerAPI {

    String GOOGLE_FIT_DISTANCE = "googlefit/distance";

    String GOOGLE_FIT_DAILY = "googlefit/conq-daily-total";

    String GOOGLE_FIT_STATUS = "googlefit/conq-status";

    /**
     * The reply comes back as a raw ResponseBody with no model mapping, so callers read it
     * directly.
     */
    @POST(GOOGLE_FIT_DISTANCE)
    Call<ResponseBody> postDataToServer(@Body List<FitData> fitDataList);

    @POST(GOOGLE_FIT_DAILY)
    Call<DailyResponse> postDailyTotalToServer(@Body List<FitDataDaily> fitDataDailyList);

    @POST(GOOGLE_FIT_STATUS)
    Call<StatusResponse> postStatusToServer(@Body PostStatusBody body);

    /**
     * Uses the same path as the status POST; only the HTTP method separates reading status from
     * sending it.
     */
    @GET(GOOGLE_FIT_STATUS)
    Call<StatusResponse> getStatusFromServer();
}
