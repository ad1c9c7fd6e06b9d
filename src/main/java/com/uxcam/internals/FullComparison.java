/*
 * Singleton condition for the full comparison operator set, including BETWEEN, tagged with id 1.
 */
package com.uxcam.internals;

import kotlin.collections.SetsKt;

public final class FullComparison extends Condition {

    /**
     * Differs from NumberComparison only by its id.
     */
    public static final FullComparison instance = new FullComparison();


    public FullComparison() {
        super(
                SetsKt.setOf(
                        FilterOperator.EQUALS, FilterOperator.NOT_EQUALS, FilterOperator.GT,
                        FilterOperator.GTEQ, FilterOperator.LT, FilterOperator.LTEQ, FilterOperator.BETWEEN
                ),
                1
        );
    }
}
