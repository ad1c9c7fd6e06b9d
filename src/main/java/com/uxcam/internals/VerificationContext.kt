package com.uxcam.internals

/**
 * sessionInfo and pendingCounts may be null; forceRefresh is false unless passed.
 */
data class VerificationContext(
    val environment: Environment2,
    val deviceInfo: DeviceInfo2,
    val appInfo: AppInfo,
    val sessionInfo : SessionInfo?,
    val networkStatus: NetworkStatus,
    val pendingCounts : PendingCounts?,
    val forceRefresh: Boolean = false
)
