package com.uxcam.internals

/**
 * Success: Filter was valid and parsed into a ConditionSource
 */
internal data class Success2(val criterion: ConditionSource) : BaseFrame() {
    /**
     * Prints as Success(criterion=...), without the class name's numeric suffix.
     */
    override fun toString(): String {
        return "Success(criterion=$criterion)"
    }
}
