/*
 * Callback of a token request: the token, or an error message.
 */
package com.lanrilix.android.googlefit.listeners;

public interface GetAccessTokenListener {
    void onSuccess(String accessToken);

    void onFailure(String errorMsg);
}
