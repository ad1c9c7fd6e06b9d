/*
 * Wraps one OkHttp client; the no-argument constructor builds one with response caching off and
 * 30-second connect, read, write and whole-call timeouts.
 */
package com.uxcam.internals;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class HttpClientHolder {
   public final OkHttpClient client;

   public HttpClientHolder(OkHttpClient client) {
      this.client = client;
   }

   public HttpClientHolder() {
      this(new OkHttpClient.Builder().cache(null).connectTimeout(30000L, TimeUnit.MILLISECONDS).readTimeout(30000L, TimeUnit.MILLISECONDS).writeTimeout(30000L, TimeUnit.MILLISECONDS).callTimeout(30000L, TimeUnit.MILLISECONDS).build());
   }
}
