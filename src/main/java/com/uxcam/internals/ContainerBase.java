/*
 * Abstract BaseRecord subtype whose constructor always passes null to the parent constructor.
 */
package com.uxcam.internals;

public abstract class ContainerBase extends BaseRecord {

    protected ContainerBase() {
        super(null);
    }
}
