/*
 * Bundles a NetworkManager and a DataUsageTracker into one passable value.
 */
package com.uxcam.internals

internal class UploadDependencies(
    val networkManager: NetworkManager,
    val dataUsageTracker: DataUsageTracker
)
