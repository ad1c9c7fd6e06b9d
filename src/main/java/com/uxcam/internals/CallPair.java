/*
 * Pairs an HTTP request with its outcome and a LongPair. One constructor takes an OkHttp Response,
 * reads the request and status code from it, and sets exception only when the code falls outside
 * 200–299. The other records a request that ended with a Throwable and no response, with code -1.
 */
package com.uxcam.internals;

import okhttp3.Request;
import okhttp3.Response;

public final class CallPair {

    public final Response response;
    public final Throwable exception;
    public final LongPair longPair;
    public final Request request;
    public final int responseCode;

    public CallPair(Response response, LongPair longPair) {
        this.longPair = longPair;
        this.request = response.request();
        this.response = response;
        this.responseCode = response.code();
        // For example, a 404 gives an exception whose message starts "404: ", while a 204 leaves
        // exception null.
        if (!(200 <= responseCode && responseCode <= 299)) {
            exception = new Throwable(response.code() + ": " + response.message() + ". Call was successful but the request was not.");
        } else {
            exception = null;
        }
    }

    @Override
    public String toString() {
        return "[ " + request.hashCode() + " ] CallPair{request=" + request.toString() + ", response=" + response + '}';
    }


    public CallPair(Request request, Throwable throwable, LongPair longPair) {
        this.response = null;
        this.exception = throwable;
        this.longPair = longPair;
        this.request = request;
        this.responseCode = -1;
    }
}
