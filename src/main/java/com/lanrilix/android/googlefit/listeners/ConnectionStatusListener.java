/*
 * Callback for a connection-status lookup: a status and message on success, only a message on
 * failure.
 */
package com.lanrilix.android.googlefit.listeners;

import com.lanrilix.android.googlefit.data_type.ConnectionStatus;

public interface ConnectionStatusListener {
    void onSuccessGetConnectionStatus(ConnectionStatus status, String message);

    void onFailureConnectionStatus(String message);
}
