/*
 * Container box typed "dinf", adding nothing beyond ContainerBox.
 */
package com.uxcam.internals;

public final class DataInfoBox extends ContainerBox {
    public DataInfoBox() {
        super(new BoxType("dinf"));
    }
}
