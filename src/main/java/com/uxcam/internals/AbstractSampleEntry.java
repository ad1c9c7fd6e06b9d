/*
 * Abstract streamer base whose constructor passes a null box type to its parent.
 */
package com.uxcam.internals;

public abstract class AbstractSampleEntry extends BaseStreamer {
    protected AbstractSampleEntry() {
        super(null);
    }
}
