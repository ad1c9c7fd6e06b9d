/*
 * Tests a session summary against one integer attribute: the constructor rejects operators the
 * attribute doesn't list and too few values, and matches reads duration for
 * NumberComparison.instance, else interaction count, then compares it with the values.
 */
package com.uxcam.internals

/**
 * Numeric criterion: the session's duration (NumberComparison) or its number of interactions
 * (FullComparison) compared with the first value, or for BETWEEN lying strictly between the first
 * two.
 */
internal class IntCriterion(
    private val attribute: Condition,
    private val operator: FilterOperator,
    private val values: IntArray
) : FilterCriterion {

    init {
        require(operator in attribute.operators) { "Operator $operator not supported by $attribute" }
        // BETWEEN needs two values and every other operator one; any extra values are ignored.
        require(values.size >= if (operator == FilterOperator.BETWEEN) 2 else 1) {
            "Not enough values for $operator operator"
        }
    }

    override fun getCondition(): Condition = attribute

    override fun getOrder(): Int = attribute.id

    override fun matches(context: SessionSummary): Boolean {
        val actual = if (attribute == NumberComparison.instance) context.duration else context.interactionCount
        val expected = values[0]
        return when (operator) {
            FilterOperator.EQUALS -> actual == expected
            FilterOperator.NOT_EQUALS -> actual != expected
            FilterOperator.GT -> actual > expected
            FilterOperator.GTEQ -> actual >= expected
            FilterOperator.LT -> actual < expected
            FilterOperator.LTEQ -> actual <= expected
            // Both bounds are exclusive: with values 10 and 20, an actual of 10 or 20 fails and 15
            // matches.
            FilterOperator.BETWEEN -> actual > expected && actual < values[1]
            else -> false
        }
    }
}
