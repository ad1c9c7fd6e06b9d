package com.uxcam.internals

/**
 * Success: Filter was valid and parsed into a ConditionSource
 */
internal data class FilterParsed(val criterion: ConditionSource) : FilterParseResult() {
    /**
     * Prints as Success(criterion=...).
     */
    override fun toString(): String {
        return "Success(criterion=$criterion)"
    }
}
