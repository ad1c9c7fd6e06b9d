/*
 * Box holding an ordered list of child boxes: writing emits each child's bytes in list order, and
 * describing prints the box header followed by the children's text in braces, indented two spaces.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class ContainerBox extends BaseStreamer {
    public final LinkedList<BaseStreamer> children = new LinkedList();

    public ContainerBox(BoxType type) {
        super(type);
        int i = ReferenceMap.reference; // value unused
    }

    @Override
    public void writeBody(ByteBuffer dst) {
        Iterator iterator = this.children.iterator();

        while(iterator.hasNext()) {
            BaseStreamer box = (BaseStreamer)iterator.next();
            box.write(dst);
        }

    }

    public final void appendChildren(StringBuilder dst) {
        StringBuilder temp = new StringBuilder();
        Iterator iterator = this.children.iterator();

        while(iterator.hasNext()) {
            BaseStreamer box = (BaseStreamer)iterator.next();
            box.describe(temp);
            // The separator goes only between children, never after the last one.
            if (iterator.hasNext()) {
                temp.append(",\n");
            }
        }

        // Prefixes two spaces to each newline-terminated line of the joined child text, e.g.
        // "a,\nb" becomes "  a,\nb".
        dst.append(temp.toString().replaceAll("([^\n]*)\n", "  $1\n"));
    }

    @Override
    public void describe(StringBuilder dst) {
        super.describe(dst);
        dst.append(": {\n");
        this.appendChildren(dst);
        dst.append("\n}");
    }
}
