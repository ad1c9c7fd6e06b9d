package com.uxcam.internals

/**
 * Configuration for size-based dynamic log level reduction.
 *
 * Dynamic recalculation thresholds based on file usage percentage.
 * At certain file usage percentages, the log level is reduced to prioritize
 * recording stability by decreasing the amount of data written.
 *
 * Thresholds (as % of soft limit):
 * - 0-99%: Use settings log level (default)
 * - 100-109%: INFO
 * - 110-119%: WARNING
 * - 120% and above: ERROR (very constrained)
 *
 * @property softLimitBytes The soft limit threshold in bytes. Thresholds are based on usage %
 * of this limit.
 * @property hardLimitBytes The hard limit threshold in bytes for file capping.
 * @property thresholds List of (percentage, LogLevel) pairs defining when to reduce log level.
 */
data class DynamicLogLevelConfig(
    val softLimitBytes: Long = 1_000_000L,
    val hardLimitBytes: Long = 1_200_000L,
    val thresholds: List<Pair<Int, LogLevel>> = listOf(
        0 to LogLevel.DEBUG,     // 0-99%: use settings/default level
        100 to LogLevel.INFO,    // 100-109%: reduce to info
        110 to LogLevel.WARNING, // 110-119%: reduce to warning
        120 to LogLevel.ERROR    // 120% and above: very constrained, errors only
    )
)
