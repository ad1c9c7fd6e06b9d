/*
 * Callback of posting a connection status: flag and message, or an error.
 */
package com.lanrilix.android.googlefit.listeners;

public interface PostStatusToServerListener {
    void onSuccessPostStatusToServer(boolean isSuccess, String message);

    void onFailedPostStatusToServer(String errorMessage);
}
