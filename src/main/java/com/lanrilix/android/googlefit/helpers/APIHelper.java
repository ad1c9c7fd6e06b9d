package com.lanrilix.android.googlefit.helpers;

import static com.lanrilix.android.googlefit.Constants.MAX_RETRIES;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class APIHelper {

    /**
     * Sends the call and sends it again, up to MAX_RETRIES more times, while it cannot reach the
     * server or the server answers with an error of its own (5xx). The callback hears the last
     * outcome exactly once.
     */
    public static <T> void enqueueWithRetry(Call<T> call, Callback<T> callback) {
        enqueue(call, callback, 0);
    }

    private static <T> void enqueue(Call<T> call, Callback<T> callback, int retries) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.code() >= 500 && retries < MAX_RETRIES) {
                    enqueue(call.clone(), callback, retries + 1);
                } else {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if (retries < MAX_RETRIES) {
                    enqueue(call.clone(), callback, retries + 1);
                } else {
                    callback.onFailure(call, t);
                }
            }
        });
    }
}
