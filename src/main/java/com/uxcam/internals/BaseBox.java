package com.uxcam.internals;

import java.util.HashSet;

/**
 * Abstract box base (a full box, so also a BaseStreamer) whose constructor always passes null to
 * the superclass.
 */
public abstract class BaseBox extends Box {
    public static final int DEFAULT_CODE;

    static {
        DEFAULT_CODE = 0;
        HashSet reservedCodes = new HashSet();
        reservedCodes.add(14);
        reservedCodes.add(15);
    }

    protected BaseBox() {
        super(null);
    }
}
