/*
 * Writes a "dref" container: a zero version/flags word and the child count come before the
 * children, which ContainerBox writes.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

public final class DataReferenceBox extends ContainerBox {
    public static final int ENTRY_TYPE;

    static {
        ENTRY_TYPE = 0;
        new DataReferenceTypes();
    }

    public DataReferenceBox() {
        super(new BoxType("dref"));
    }

    @Override // com.uxcam.internals.ContainerBox
    public final void writeBody(ByteBuffer byteBuffer) {
        byteBuffer.putInt(0);
        // The count is taken from the children at write time.
        byteBuffer.putInt(this.children.size());
        super.writeBody(byteBuffer);
    }
}
