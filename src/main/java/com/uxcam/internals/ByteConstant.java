/*
 * Holds a static MAX instance; the constructor ignores its argument.
 */
package com.uxcam.internals;

public final class ByteConstant {
    public static final ByteConstant MAX = new ByteConstant(255);

    public ByteConstant(int b) {
    }
}
