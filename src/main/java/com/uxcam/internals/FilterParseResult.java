/*
 * Empty abstract base with only a no-argument constructor; subclasses share no state through it.
 */
package com.uxcam.internals;

public abstract class FilterParseResult {
    public FilterParseResult() {
    }
}
