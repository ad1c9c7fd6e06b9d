/*
 * Abstract container base that builds its parent box with a null type.
 */
package com.uxcam.internals;

public abstract class BaseContainerBox extends ContainerBox {
    protected BaseContainerBox() {
        super(null);
    }
}
