/*
 * Singleton condition restricted to EQUALS and NOT_EQUALS, tagged with id 3.
 */
package com.uxcam.internals;

import kotlin.collections.SetsKt;

public final class EqualityComparison extends Condition {

    public static final EqualityComparison instance = new EqualityComparison();

    public EqualityComparison() {
        super(SetsKt.setOf(FilterOperator.EQUALS, FilterOperator.NOT_EQUALS), 3);
    }
}
