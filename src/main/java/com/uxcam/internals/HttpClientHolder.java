package com.uxcam.internals;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class HttpClientHolder {
   /**
    * No response cache. Every timeout is 30 s, and callTimeout caps the whole call at 30 s.
    */
   public final OkHttpClient client = new OkHttpClient.Builder().cache(null).connectTimeout(30000L, TimeUnit.MILLISECONDS).readTimeout(30000L, TimeUnit.MILLISECONDS).writeTimeout(30000L, TimeUnit.MILLISECONDS).callTimeout(30000L, TimeUnit.MILLISECONDS).build();
}
