package com.uxcam.internals

/**
 * Skipped: Filter was invalid and skipped during parsing
 */
internal data class FilterSkipped(val reason: String) : FilterParseResult() {
    /**
     * Prints as Skipped(reason=...).
     */
    override fun toString(): String {
        return "Skipped(reason=$reason)"
    }
}
