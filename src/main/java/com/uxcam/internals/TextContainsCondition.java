/*
 * Singleton condition allowing CONTAINS and NOT_CONTAINS under id 4; TextMatchCondition has the
 * same operators under id 5.
 */
package com.uxcam.internals;

import kotlin.collections.SetsKt;

public final class TextContainsCondition extends Condition {

    public static final TextContainsCondition instance = new TextContainsCondition();

    public TextContainsCondition() {
        super(SetsKt.setOf(FilterOperator.CONTAINS, FilterOperator.NOT_CONTAINS), 4);
    }
}
