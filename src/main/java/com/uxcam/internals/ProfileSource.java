/*
 * Sized box of type "prof", passing per-box size and count to SizedBox.
 */
package com.uxcam.internals;

public final class ProfileSource extends SizedBox {

    public ProfileSource(int perBoxSize, int count) {
        super(new BoxType("prof"), perBoxSize, count);
    }
}
