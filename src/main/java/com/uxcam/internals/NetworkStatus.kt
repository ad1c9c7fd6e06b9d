package com.uxcam.internals

/** The device's connection when a verification request is built. */
enum class NetworkStatus {
    CONNECTED,
    METERED,
    DISCONNECTED
}
