/*
 * Adds an access-token header and two version headers from build config to every request passing
 * through an OkHttp chain, then forwards the rebuilt request.
 */
package com.lanrilix.android.googlefit.network;

import com.lanrilix.android.googlefit.BuildConfig;
import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder requestBuilder = original.newBuilder();
        GoogleFitHelper fitHelper = GoogleFitHelper.getInstance();
        String token = fitHelper != null ? fitHelper.accessToken : null;
        // A missing helper instance or missing token still sends this header, with an empty value,
        // so the header is always present.
        requestBuilder.addHeader("MYACCESSTOKEN", token != null ? token : "");
        requestBuilder.addHeader("Api-Ver", BuildConfig.ApiVer);
        requestBuilder.addHeader("App-Ver", BuildConfig.AppVer);

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
