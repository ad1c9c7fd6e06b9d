package com.uxcam.internals

/**
 * Filter criteria validation logic.
 * Validates EQUALS and NOT_EQUALS operators for boolean criteria
 */
internal class BooleanCriterion(
    private val expectedValue: Boolean,
    private val operator: FilterOperator
) : FilterCriterion {

    init {
        // Other operators fail construction with IllegalArgumentException, so the else branch in
        // matches can't be taken.
        require(operator in listOf(FilterOperator.EQUALS, FilterOperator.NOT_EQUALS)) {
            "BooleanCriterion only supports EQUALS and NOT_EQUALS operators, got: $operator"
        }
    }

    override fun getCondition(): Condition = EqualityComparison.instance

    override fun getOrder(): Int = EqualityComparison.instance.id

    override fun matches(context: SessionSummary): Boolean {
        // Only isCrashed is compared, whatever the criterion is used for.
        val actualValue = context.isCrashed
        return when (operator) {
            FilterOperator.EQUALS -> actualValue == expectedValue
            FilterOperator.NOT_EQUALS -> actualValue != expectedValue
            else -> false // Should never reach here due to init validation
        }
    }
}
