package com.uxcam.internals

/**
 * Bundles the network manager and the data usage tracker into one value.
 */
class UploadDependencies(
    val networkManager: NetworkManager,
    val dataUsageTracker: DataUsageTracker
)
