package com.uxcam.internals

import java.util.Locale

/**
 * Parses operator strings to FilterOperator enum values.
 * Supports case-insensitive parsing of operator symbols.
 */
object OperatorParser {

    /**
     * Parses an operator string to FilterOperator enum.
     * Supported symbols (case-insensitive):
     * - eq, is -> EQUALS
     * - gt -> GT
     * - lt -> LT
     * - neq -> NOT_EQUALS
     * - gteq -> GTEQ
     * - lteq -> LTEQ
     * - gt&lt -> BETWEEN
     * - isnot -> NOT_EQUALS (alias for neq)
     *
     * @param operatorStr Operator string (e.g., "gt", "neq")
     * @return FilterOperator enum value, or null if not recognized
     */
    fun parseOperator(operatorStr: String): FilterOperator? {
        // Root locale keeps lowercasing independent of the device language, so "ISNOT" still
        // matches "isnot" under locales such as Turkish. FilterFactory remaps "is" and "isnot" for
        // screen and event.
        return when (operatorStr.lowercase(Locale.ROOT)) {
            "eq", "is" -> FilterOperator.EQUALS
            "neq" -> FilterOperator.NOT_EQUALS
            "gt" -> FilterOperator.GT
            "gteq" -> FilterOperator.GTEQ
            "lt" -> FilterOperator.LT
            "lteq" -> FilterOperator.LTEQ
            "gt&lt" -> FilterOperator.BETWEEN
            "isnot" -> FilterOperator.NOT_EQUALS
            else -> null
        }
    }
}
