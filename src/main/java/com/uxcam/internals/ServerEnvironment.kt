package com.uxcam.internals

/** The backend a verify URL points at, chosen by the manifest meta-data UXCamServerRegion. */
enum class ServerEnvironment(val key: String) {
    PRODUCTION("production"),
    STAGING("staging")
}
