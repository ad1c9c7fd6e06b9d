package com.uxcam.internals;

/**
 * Contract for an ordered item with a Condition kind and a predicate over a SessionSummary.
 */
public interface FilterCriterion {

    int getOrder();

    Condition getCondition();

    boolean matches(SessionSummary sessionSummary);
}
