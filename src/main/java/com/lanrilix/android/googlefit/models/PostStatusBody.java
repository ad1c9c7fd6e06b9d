/*
 * Request body that carries a connection status to post as text.
 */
package com.lanrilix.android.googlefit.models;

public class PostStatusBody {
    public String status;

    public PostStatusBody(String status) {
        this.status = status;
    }
}
