package com.uxcam.internals

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Factory for creating filter criteria from filter definitions.
 * Handles all parsing logic internally, returning either success with criterion or skip with reason.
 */
internal class FilterFactory() {

    /**
     * Parse filter from JSONObject.
     * Returns either a [FilterParsed] or a [FilterSkipped] result.
     *
     * @param filterJson JSONObject containing filter definition
     * @return result with criterion or skip reason
     */
    fun parseFilter(filterJson: JSONObject): FilterParseResult {
        // Any Exception from JSON access or validation becomes a FilterSkipped carrying its message, so
        // one bad filter cannot abort a whole batch.
        return try {
            val attribute = filterJson.optString("attribute", "").takeIf { it.isNotEmpty() }
                ?: return FilterSkipped("Missing 'attribute' field")

            // Normalize attribute to lowercase for case-insensitive matching
            val condition = when {
                attribute.lowercase(Locale.ROOT) == "iscrashed" -> EqualityComparison.instance
                attribute.lowercase(Locale.ROOT) == "duration" -> NumberComparison.instance
                attribute.lowercase(Locale.ROOT) == "screen" -> TextMatchCondition.instance
                attribute.lowercase(Locale.ROOT) == "event" -> TextContainsCondition.instance
                attribute.lowercase(Locale.ROOT) == "noofinteraction" -> FullComparison.instance
                else -> return FilterSkipped("Unknown attribute: '$attribute'")
            }

            val operatorStr = filterJson.optString("operator", "").takeIf { it.isNotEmpty() }
                ?: return FilterSkipped("Missing 'operator' field")

            // Parse operator with context-specific mapping for screen/event attributes
            val operator = if (condition == TextContainsCondition.instance || condition == TextMatchCondition.instance) {
                // For screen and event, "is" and "isnot" mean contains and not-contains rather
                // than equality. Other symbols fall through to OperatorParser.
                when (operatorStr.lowercase(Locale.ROOT)) {
                    "is" -> FilterOperator.CONTAINS
                    "isnot" -> FilterOperator.NOT_CONTAINS
                    else -> OperatorParser.parseOperator(operatorStr)
                }
            } else {
                OperatorParser.parseOperator(operatorStr)
            } ?: return FilterSkipped("Unknown operator: '$operatorStr'")

            // Validate operator is supported by the attribute
            if (!condition.operators.contains(operator)) {
                return FilterSkipped("Operator '$operatorStr' not supported for attribute '$attribute'. Supported: ${condition.operators}")
            }

            // Parse and validate values based on attribute type
            val valueArray = filterJson.optJSONArray("value")
                ?: return FilterSkipped("Missing 'value' array")

            // An empty array is skipped here, so the readers below can take index 0 without a
            // bounds failure.
            if (valueArray.length() == 0) {
                return FilterSkipped("Empty 'value' array")
            }

            val criterion: FilterCriterion = when (condition) {
                NumberComparison.instance, FullComparison.instance -> parseIntCriterion(condition, operator, valueArray)
                TextMatchCondition.instance, TextContainsCondition.instance -> parseStringCriterion(condition, operator, valueArray)
                EqualityComparison.instance -> {
                    // Only the first value is read. getBoolean accepts true/false or the strings
                    // "true"/"false"; anything else throws JSONException, which becomes a skip.
                    val extractedValue = valueArray.getBoolean(0)
                    BooleanCriterion(extractedValue, operator)
                }
                else -> throw NoWhenBranchMatchedException()
            }

            FilterParsed(criterion)

        } catch (e: JSONException) {
            FilterSkipped("JSON parse error: ${e.message}")
        } catch (e: IllegalArgumentException) {
            FilterSkipped("Validation error: ${e.message}")
        } catch (e: Exception) {
            FilterSkipped("Unexpected error: ${e.message}")
        }
    }

    fun parseIntCriterion(
        condition: Condition,
        operator: FilterOperator,
        valueArray: JSONArray
    ): IntCriterion {
        // getInt coerces numeric strings and truncates decimals. For example, [10, "20", 3.7]
        // yields 10, 20, 3. Non-numeric text throws and causes a skip.
        val values = IntArray(valueArray.length()) { valueArray.getInt(it) }
        return IntCriterion(condition, operator, values)
    }

    fun parseStringCriterion(
        condition: Condition,
        operator: FilterOperator,
        valueArray: JSONArray
    ): CollectionCriterion {
        // Values are trimmed, lowercased and deduplicated, so [" Home", "home "] becomes the
        // single entry "home".
        val values = (0 until valueArray.length()).map {
            valueArray.getString(it).trim().lowercase(Locale.ROOT)
        }.toSet()
        return CollectionCriterion(condition, operator, values)
    }
}
