/*
 * Callbacks for connecting, the permission check and disconnecting, each with an outcome flag and
 * message.
 */
package com.lanrilix.android.googlefit.listeners;

public interface GoogleFitAPIListener {
    void onGoogleFitConnected(boolean isConnected, String msg);

    void onPermission(boolean isEnabled, String msg);

    void onGoogleFitDisconnected(boolean isSuccess, String msg);
}
