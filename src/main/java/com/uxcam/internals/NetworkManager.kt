package com.uxcam.internals

import android.content.Context
import com.uxcam.screenaction.utils.Connectivity

class NetworkManager {
    /**
     * MOBILE on a connected mobile network, WIFI on any other connected network, NONE offline.
     */
    fun getNetworkType(context: Context): NetworkType2 = when {
        Connectivity.isConnectedMobile(context) -> NetworkType2.MOBILE
        Connectivity.isConnected(context, false) -> NetworkType2.WIFI
        else -> NetworkType2.NONE
    }
}
