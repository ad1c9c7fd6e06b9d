package com.lanrilix.android.googlefit.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;
import com.lanrilix.android.googlefit.listeners.GetDataGGFitListener;
import com.lanrilix.android.googlefit.listeners.PostDataToServerListener;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The periodic background sync that GoogleFitHelper.startGetDataWorker schedules. With only a
 * Context, it reads the days since the last sync from Google Fit and posts them, in the mode Pref
 * holds, through the helper's Context methods. An empty read has nothing to post.
 */
public class GoogleFitWorkerManager extends Worker {

    public GoogleFitWorkerManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        GoogleFitHelper helper = GoogleFitHelper.getInstance();
        helper.setupGoogleFitSDK(context);

        CompletableFuture<Result> result = new CompletableFuture<>();
        PostDataToServerListener postListener = new PostDataToServerListener() {
            @Override
            public void onSuccessPostDataToServer(List<FitData> data) {
                result.complete(Result.success());
            }

            @Override
            public void onSuccessPostDailyTotalToServer(List<FitDataDaily> dailyData) {
                result.complete(Result.success());
            }

            @Override
            public void onFailedPostDataToServer(String error) {
                result.complete(Result.retry());
            }
        };
        helper.accessGoogleFit(context, new GetDataGGFitListener() {
            @Override
            public void onSuccessGetGoogleFitData(List<FitData> fitDataList) {
                if (fitDataList.isEmpty()) {
                    result.complete(Result.success());
                } else {
                    helper.postDataToServer(context, fitDataList, postListener);
                }
            }

            @Override
            public void onSuccessGetDailyTotal(List<FitDataDaily> dailyTotalList) {
                if (dailyTotalList.isEmpty()) {
                    result.complete(Result.success());
                } else {
                    helper.postDailyTotalToServer(context, dailyTotalList, postListener, false);
                }
            }

            @Override
            public void onFailedGetGoogleFitData(Exception ex) {
                result.complete(Result.retry());
            }
        }, false);

        try {
            // WorkManager stops a worker after 10 minutes; a post dropped while another sync is in
            // flight never answers
            return result.get(9, TimeUnit.MINUTES);
        } catch (Exception e) {
            return Result.retry();
        }
    }
}
