package com.uxcam.internals;

/**
 * Track Box - Container for track information
 */
public final class TrackBox extends ContainerBox {
    public TrackBox() {
        // The box type is always the fixed four-character code "trak".
        super(new BoxType("trak"));
    }
}
