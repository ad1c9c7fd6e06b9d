/*
 * Container box built from a fixed set of BaseRecord children; its body is a zero int, then the
 * child count, then each child.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

public final class RecordContainer extends ContainerBox {

    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
        new RecordContainerFactory();
    }

    public RecordContainer(BaseRecord... baseRecordArr) {
        super(new BoxType(""));
        for (BaseRecord baseRecord : baseRecordArr) {
            this.children.add(baseRecord);
        }
    }

    @Override
    public final void writeBody(ByteBuffer byteBuffer) {
        // The zero and the count form an 8-byte header ahead of the children.
        byteBuffer.putInt(0);
        byteBuffer.putInt(this.children.size());
        // The count is taken before the children are written.
        super.writeBody(byteBuffer);
    }

}
