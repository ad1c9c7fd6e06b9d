package com.uxcam.internals;

import java.util.HashSet;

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
