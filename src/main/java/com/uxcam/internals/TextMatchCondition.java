/*
 * Singleton condition allowing CONTAINS and NOT_CONTAINS under id 5, distinct from
 * TextContainsCondition only by id.
 */
package com.uxcam.internals;

import kotlin.collections.SetsKt;

public final class TextMatchCondition extends Condition {

    public TextMatchCondition() {
        super(SetsKt.setOf(FilterOperator.CONTAINS, FilterOperator.NOT_CONTAINS), 5);
    }

    public static final TextMatchCondition instance = new TextMatchCondition();
    
}
