package com.uxcam.internals

import android.content.Context
import com.uxcam.screenaction.utils.Connectivity

class NetworkManager {
    /**
     * MOBILE on a connected mobile network, WIFI on any other connected network, NONE offline.
     */
    fun getNetworkType(context: Context): ConnectionType = when {
        Connectivity.isConnectedMobile(context) -> ConnectionType.MOBILE
        Connectivity.isConnected(context, false) -> ConnectionType.WIFI
        else -> ConnectionType.NONE
    }
}
