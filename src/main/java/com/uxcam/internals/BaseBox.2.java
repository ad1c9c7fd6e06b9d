/*
 * Abstract BaseStreamer base whose constructor always passes null to the superclass.
 */
package com.uxcam.internals;

public abstract class BaseBox extends BaseStreamer {

    protected BaseBox() {
        super(null);
    }
}
