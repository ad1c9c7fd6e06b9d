/*
 * Abstract Box subclass whose constructor always hands null to the Box constructor.
 */
package com.uxcam.internals;

public abstract class DefaultBase extends Box {
    protected DefaultBase() {
        super(null);
    }
}
