/*
 * Container box typed "minf" whose children are written in insertion order.
 */
package com.uxcam.internals;

public final class MediaInformationBox extends ContainerBox {
    public MediaInformationBox() {
        super(new BoxType("minf"));
    }
}
