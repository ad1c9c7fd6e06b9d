package com.uxcam.internals

/**
 * Operators of the remote session and crash filters, as OperatorParser and FilterFactory map them.
 */
enum class FilterOperator {
    EQUALS,
    NOT_EQUALS,
    GT,
    GTEQ,
    LT,
    LTEQ,
    BETWEEN,
    CONTAINS,
    NOT_CONTAINS
}
