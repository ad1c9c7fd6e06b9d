package com.uxcam.internals;

public final class EndOfStreamBox extends SizedBox {
    /**
     * Box type 'enof'; width and height are passed through to SizedBox.
     */
    public EndOfStreamBox(int width, int height) {
        super(new BoxType("enof"), width, height);
    }
}
