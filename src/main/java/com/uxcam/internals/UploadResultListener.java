package com.uxcam.internals;

/**
 * onFailure receives a failure result, and onSuccess receives a success result.
 */
public interface UploadResultListener {
    void onFailure(RequestFailure requestFailed);

    void onSuccess(RequestSuccess requestSucceed);
}
