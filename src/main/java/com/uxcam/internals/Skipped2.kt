package com.uxcam.internals

/**
 * Skipped: Filter was invalid and skipped during parsing
 */
internal data class Skipped2(val reason: String) : BaseFrame() {
    /**
     * Prints as Skipped(reason=...), without the class name's numeric suffix.
     */
    override fun toString(): String {
        return "Skipped(reason=$reason)"
    }
}
