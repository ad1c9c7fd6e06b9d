package com.uxcam.internals

/**
 * Success: Filter was valid and parsed into a FilterCriterion
 */
internal data class FilterParsed(val criterion: FilterCriterion) : FilterParseResult() {
    /**
     * Prints as Success(criterion=...).
     */
    override fun toString(): String {
        return "Success(criterion=$criterion)"
    }
}
