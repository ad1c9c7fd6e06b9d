package com.uxcam.internals

/**
 * Links the debug log's size limits to its level: builds the filter for one log file.
 */
class DebugLogFilterFactory(
    private val config: DynamicLogLevelConfig,
    val uploadTask: UploadTask
) {
    fun createFilter(fileSize: SizeSource): DynamicLogLevelFilter =
        DynamicLogLevelFilter(config, fileSize, SettingsLogLevelProvider)
}
