/*
 * Bundles environment, device, app, session, network and pending-count data for one verification;
 * forceRefresh defaults to false.
 */
package com.uxcam.internals

data class VerificationContext(
    val environment: EnvironmentInfo,
    val deviceInfo: DeviceDetails,
    val appInfo: AppInfo,
    val sessionInfo : SessionInfo?,
    val networkStatus: NetworkStatus,
    val pendingCounts : PendingCounts?,
    val forceRefresh: Boolean = false
)
