package com.uxcam.internals

import com.uxcam.datamodel.DataModelConfig

/**
 * Filters log events based on file size usage percentage.
 *
 * Reduces log verbosity when recording files approach size limits,
 * prioritizing recording stability over verbose logging.
 *
 * Uses dynamic calculation based on percentage thresholds rather than
 * hardcoded byte values, making it adaptable to any configured limits.
 */
class DynamicLogLevelFilter(
    private val config: DynamicLogLevelConfig,
    private val fileSizeProvider: SizeSource,
    private val settingsLogLevelProvider: SettingsLogLevelProvider
) {

    /**
     * Checks if a log level should be recorded based on current file size usage.
     *
     * Uses the more restrictive of settings log level and file size threshold.
     * Log level can only be made MORE restrictive, never less restrictive.
     *
     * @param level Log level to check
     * @return true if the log should be recorded, false if it should be dropped
     */
    fun isLoggable(level: LogLevel): Boolean {
        // 1. Settings log level
        val settingsLevel = DataModelConfig.logLevel
        // A settings value matching no LogLevel falls back to DEBUG, so only the size thresholds
        // restrict logging.
        val settingsLogLevel =
            LogLevel.entries.firstOrNull { it.value == settingsLevel } ?: LogLevel.DEBUG

        // 2. Calculate file usage percentage
        val currentSizeBytes = fileSizeProvider.getSizeBytes()
        val softLimitBytes = config.softLimitBytes
        // Integer division truncates. For example, 1,099,999 bytes against a 1,000,000 limit is
        // 109%, so the 100% threshold applies. A non-positive limit counts as 0% usage.
        val usagePercentage = if (softLimitBytes > 0) {
            ((currentSizeBytes * 100) / softLimitBytes).toInt()
        } else {
            0
        }

        // 3. Find explicitly configured log level threshold
        val explicitThreshold = config.thresholds
            .filter { (threshold, _) -> usagePercentage >= threshold }
            .maxByOrNull { (threshold, _) -> threshold }
            ?.second ?: LogLevel.DEBUG

        // 4. Use the MORE restrictive level, which has the lower value
        val effectiveLevel = if (explicitThreshold.value < settingsLogLevel.value) {
            explicitThreshold
        } else {
            settingsLogLevel
        }
        // For example, at 115% usage the effective level is WARNING unless settings are stricter,
        // and only levels whose value is at most WARNING's pass.
        return level.value <= effectiveLevel.value
    }
}
