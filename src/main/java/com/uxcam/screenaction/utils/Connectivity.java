package com.uxcam.screenaction.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's active network.
 */
public final class Connectivity {

    private Connectivity() {
    }

    /**
     * True when an active network is connected; with allowMobile false a mobile network does not
     * count.
     */
    public static boolean isConnected(Context context, boolean allowMobile) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) return false;
        return allowMobile || info.getType() != ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
