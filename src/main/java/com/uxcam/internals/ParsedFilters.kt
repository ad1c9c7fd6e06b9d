package com.uxcam.internals

/**
 * Result of parsing a batch of filters
 *
 * @property criteria List of successfully parsed filters
 * @property skippedCount Number of filters that were skipped due to errors
 */
data class ParsedFilters(
    val criteria: List<FilterCriterion>,
    val skippedCount: Int
) {
    /**
     * The printed label is ParsedConfig, so logs show that name instead of ParsedFilters.
     */
    override fun toString(): String {
        return "ParsedConfig(criteria=$criteria, skippedCount=$skippedCount)"
    }
}
