package com.uxcam.internals

/**
 * The debug log's upload side: its settings and the bridge holding the auxiliary file uploader.
 */
class DebugLogUploadSource(
    val debugLogSettings: DebugLogSettings,
    val networkBridge: NetworkBridge
)
