package com.uxcam.internals

/**
 * The kind of network the device is on.
 */
enum class NetworkType2 {
    NONE,
    MOBILE,
    WIFI
}
