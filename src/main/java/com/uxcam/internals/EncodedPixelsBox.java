package com.uxcam.internals;

/**
 * SizedBox typed "enof", passing width and height straight to the superclass.
 */
public final class EncodedPixelsBox extends SizedBox {
    public EncodedPixelsBox(int width, int height) {
        super(new BoxType("enof"), width, height);
    }
}
