package com.uxcam.internals

/** Sends a [DebugLogSource] within the size limits of its [DynamicLogLevelConfig]. */
class DebugLogSender(
    val config: DynamicLogLevelConfig,
    val source: DebugLogSource,
    val uploadTask: UploadTask
)
