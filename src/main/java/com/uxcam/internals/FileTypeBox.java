/*
 * Builds an ftyp box whose type is passed to the superclass constructor. writeBody emits the major
 * brand, then a fixed minor version, then each compatible brand in iteration order.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

public final class FileTypeBox extends BaseStreamer  {
    public final Collection compatibleBrands;

    public final String majorBrand;

    public final int minorVersion;


    public FileTypeBox(final String majorBrand, final List compatibleBrands) {
        super(new BoxType("ftyp"));
        this.majorBrand = majorBrand;
        // Fixed at 512 whatever the caller passes, written as a 4-byte int.
        this.minorVersion = 512;
        this.compatibleBrands = compatibleBrands;
    }

    @Override
    public final void writeBody(ByteBuffer scratchBuffer) {
        scratchBuffer.put(TextCodec.encode(this.majorBrand));
        scratchBuffer.putInt(this.minorVersion);

        // Elements must be Strings, or the cast throws ClassCastException. The list is the
        // caller's own reference, so later changes to it show up in the output.
        for (Object obj : this.compatibleBrands) {
            scratchBuffer.put(TextCodec.encode((String) obj));
        }
    }
}
