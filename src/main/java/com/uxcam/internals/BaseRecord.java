/*
 * Abstract container box fixed at version 1; writeRecord writes only the body, through
 * ContainerBox's writeBody.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

public abstract class BaseRecord extends ContainerBox {

    public BaseRecord(BoxType boxType) {
        super(boxType);
        version = 1;
    }

    public final short version;

    public final void writeRecord(ByteBuffer byteBuffer) {
        super.writeBody(byteBuffer);
    }

}
