package com.uxcam.internals;

/**
 * A full box: its body starts with a version byte and 24 bits of flags, which subclasses write
 * from {@link #flags}.
 */
public abstract class Box extends BaseStreamer {
    public int flags;

    public Box(BoxType type) {
        super(type);
    }
}
