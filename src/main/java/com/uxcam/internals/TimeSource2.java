package com.uxcam.internals;

public interface TimeSource2 {
    /**
     * Single-method time source returning a long whose units the implementation defines.
     */
    long getTime();
}
