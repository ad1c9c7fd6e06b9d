/*
 * Filters a session summary by whether its events or its screens include any of a set of expected
 * strings. The condition picks which collection is searched and the operator picks include or
 * exclude. The constructor rejects any other condition type, any other operator, and an empty
 * value set.
 */
package com.uxcam.internals

class CollectionCriterion(
  private val attribute: Condition,
  private val operator: FilterOperator,
  private val expectedValues: Set<String>,
): FilterCriterion {

  init {
    require(attribute is TextContainsCondition || attribute is TextMatchCondition) {
      "CollectionCriterion only supports Event and Screen attributes, got: $attribute"
    }
    require(operator in setOf(FilterOperator.CONTAINS, FilterOperator.NOT_CONTAINS)) {
      "CollectionCriterion only supports CONTAINS and NOT_CONTAINS operators, got: $operator"
    }
    require(expectedValues.isNotEmpty()) {
      "Expected values cannot be empty for $operator operator"
    }
  }

  override fun getCondition(): Condition = attribute

  override fun getOrder(): Int = attribute.id

  override fun matches(context: SessionSummary): Boolean {
    val collectionToCheck = when (attribute) {
      TextContainsCondition.instance -> context.events
      TextMatchCondition.instance -> context.screens
      else -> return false
    }

    // For example, with expected values {"a","b"} and events that include "b", the result is true,
    // so CONTAINS matches and NOT_CONTAINS does not.
    val containsAny = expectedValues.any { expectedValue ->
      collectionToCheck.contains(expectedValue)
    }

    return when (operator) {
      FilterOperator.CONTAINS -> containsAny
      FilterOperator.NOT_CONTAINS -> !containsAny
      else -> false
    }
  }
}
