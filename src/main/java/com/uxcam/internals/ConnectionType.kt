package com.uxcam.internals

/**
 * The kind of network the device is on.
 */
enum class ConnectionType {
    NONE,
    MOBILE,
    WIFI
}
