/*
 * Outcome of one filter evaluation: the pass flag plus the order values of failed criteria,
 * compared by value.
 */
package com.uxcam.internals

class FilterResult(
    val passed: Boolean,
    val failureReasons: List<Int>
) {
    // Additional context for debugging
    val debugMetadata: Map<String, Any> = emptyMap()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilterResult) return false

        // Since debugMetadata is always empty, equal flags and reason lists in the same order make
        // results equal.
        return passed == other.passed &&
                failureReasons == other.failureReasons &&
                debugMetadata == other.debugMetadata
    }

    override fun hashCode(): Int {
        var result = passed.hashCode()
        result = 31 * result + failureReasons.hashCode()
        result = 31 * result + debugMetadata.hashCode()
        return result
    }

    override fun toString(): String {
        return "FilterResult(passed=$passed, failureReasons=$failureReasons, debugMetadata=$debugMetadata)"
    }
}
