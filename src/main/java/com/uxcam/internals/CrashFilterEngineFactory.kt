package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import org.json.JSONArray

/**
 * Factory for creating crash-only filter engines.
 * Only includes EqualityComparison filters (IsCrashed).
 */
internal object CrashFilterEngineFactory {
    private val filterParser = FilterParser()

    /**
     * Build a crash-only filter engine from filter configurations.
     * Only includes EqualityComparison filters (IsCrashed).
     *
     * @param filtersArray JSONArray of filter configurations
     * @return FilterEvaluator configured with only crash rules
     */
    fun buildCrashEngine(filtersArray: JSONArray?): FilterEvaluator {
        // Use shared parsing/validation logic via FilterParser
        val result = filterParser.parse(filtersArray)

        // Filter to only crash-related criteria
        val criteria = mutableListOf<FilterCriterion>()
        // Only isCrashed criteria are kept, in parsed order. If the input has none, the evaluator
        // has no criteria and passes every session.
        for (criterion in result.criteria) {
            when (criterion.condition) {
                EqualityComparison.instance -> {
                    // Include IsCrashed filters
                    criteria.add(criterion)
                }
                else -> {
                    // Skip all other attributes
                }
            }
        }

        // The ignored count is parsed criteria minus kept crash rules. Entries skipped during
        // parsing are not included.
        Verbose.debugD("Crash-only filter engine: ${criteria.size} crash rules (${result.criteria.size - criteria.size} non-crash rules ignored)")

        return FilterEvaluator(criteria)
    }
}
