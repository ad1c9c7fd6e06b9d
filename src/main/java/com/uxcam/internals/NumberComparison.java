/*
 * Shared singleton condition allowing equality, ordering and BETWEEN operators, tagged with id 2.
 */
package com.uxcam.internals;

import kotlin.collections.SetsKt;

public final class NumberComparison extends Condition {


    /**
     * Same operator set as FullComparison; only the id, 2 against 1, tells them apart.
     */
    public static final NumberComparison instance = new NumberComparison();

    public NumberComparison() {
        super(
                SetsKt.setOf(
                        FilterOperator.EQUALS, FilterOperator.NOT_EQUALS, FilterOperator.GT,
                        FilterOperator.GTEQ, FilterOperator.LT, FilterOperator.LTEQ, FilterOperator.BETWEEN
                )
                , 2
        );
    }
}
