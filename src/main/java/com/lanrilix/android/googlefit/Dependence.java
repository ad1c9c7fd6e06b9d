package com.lanrilix.android.googlefit;

import com.lanrilix.android.googlefit.network.HeaderInterceptor;
import com.lanrilix.android.googlefit.network.ServerAPI;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the server API once: Retrofit on BuildConfig.BASE_URL_API with the header interceptor and
 * Gson. The system property "googlefit.api" points a run at another server, such as a stand-in on
 * this machine.
 */
public class Dependence {
    private static Dependence instance;
    public static ServerAPI serverAPI;

    private Dependence() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("googlefit.api", BuildConfig.BASE_URL_API))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        serverAPI = retrofit.create(ServerAPI.class);
    }

    public static synchronized Dependence getInstance() {
        if (instance == null) {
            instance = new Dependence();
        }
        return instance;
    }
}
