/*
 * Abstract BaseStreamer subclass whose constructor always passes null to the superclass.
 */
package com.uxcam.internals;

public abstract class BaseBufferTask extends BaseStreamer {

    protected BaseBufferTask() {
        super(null);
    }
}
