/*
 * Mutable box for one float, so callers can share and update it by reference.
 */
package com.uxcam.internals;

public final class FloatValueHolder {

    public float value;
}
