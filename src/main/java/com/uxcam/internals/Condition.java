/*
 * Base for condition kinds: a fixed set of allowed operators and an integer id, both set once in
 * the constructor.
 */
package com.uxcam.internals;

import java.util.Set;

public abstract class Condition {
    public Condition(Set operators, int id) {
        this.operators = operators;
        this.id = id;
    }

    public final Set operators;
    public final int id;
}
