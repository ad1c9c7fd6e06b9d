package com.uxcam.internals

/**
 * Evaluates all filters and returns comprehensive results with failure reasons.
 */
class FilterEvaluator(private val criteria: List<FilterCriterion>) {
    // Reused between calls to collect the order of failed criteria
    private val _failedReasons = ArrayList<Int>()

    /**
     * Evaluate all filters against the context and return detailed results.
     *
     * @param context The data to evaluate against all filters
     * @return FilterResult containing pass/fail status and failure details
     */
    fun evaluate(context: SessionSummary): FilterResult {
        // With no criteria, every session passes.
        if (criteria.isEmpty()) {
            return FilterResult(passed = true, failureReasons = emptyList())
        }

        // Clear and reuse failure reasons list
        _failedReasons.clear()

        // Evaluate each criterion and collect failure reasons
        for (criterion in criteria) {
            // Every criterion is evaluated, not just until the first failure, so failureReasons
            // holds the order of each failed one. For example, orders 1 and 3 failing gives [1,
            // 3].
            if (!criterion.matches(context)) {
                _failedReasons.add(criterion.order)
            }
        }

        return if (_failedReasons.isEmpty()) {
            FilterResult(passed = true, failureReasons = emptyList())
        } else {
            // Create final result list
            val finalFailedReasons = _failedReasons.toList()
            FilterResult(passed = false, failureReasons = finalFailedReasons)
        }
    }
}
