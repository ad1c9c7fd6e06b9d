package com.uxcam.internals;

/**
 * onConfigChanged receives a failure result, and onSessionChanged receives a success result.
 */
public interface EventListener {
    void onConfigChanged(RequestFailure requestFailed);

    void onSessionChanged(RequestSuccess requestSucceed);
}
