/*
 * Holds picture-size, frame-numbering and reference-frame fields for a parsed parameter set. It
 * also parses one reference-picture set from a bit reader into a RefPicSet.
 */
package com.uxcam.internals;

public final class SpsInfo {
    public int width;
    public int height;
    public int log2MaxFrameNum;
    public int log2MaxPocLsb;
    public int maxNumRefFrames;
    public int numRefFrames;
    public boolean direct8x8;
    public boolean frameMbsOnly;

    public ColorFormat colorFormat;

    public SpsInfo() {
    }

    public static RefPicSet parseRefPicSet(BitReader bitBuffer) {
        RefPicSet refPicSet = new RefPicSet();
        // count is read as an unsigned code and the arrays hold count+1 entries, so count 2 gives
        // three entries.
        refPicSet.count = BitReaders.readUnsigned(bitBuffer);
        // Two 4-bit fields are read and discarded, only to move the reader forward.
        bitBuffer.readBits(4);
        bitBuffer.readBits(4);
        int i = refPicSet.count + 1;
        refPicSet.firstValues = new int[i];
        refPicSet.secondValues = new int[i];
        refPicSet.flags = new boolean[i];
        for (int i2 = 0; i2 <= refPicSet.count; i2++) {
            // Each entry reads two unsigned values and then one flag bit, in that order.
            refPicSet.firstValues[i2] = BitReaders.readUnsigned(bitBuffer);
            refPicSet.secondValues[i2] = BitReaders.readUnsigned(bitBuffer);
            refPicSet.flags[i2] = bitBuffer.readBit() != 0;
        }
        // Four trailing 5-bit fields, 20 bits in all, are skipped so the reader ends past the
        // whole set.
        bitBuffer.readBits(5);
        bitBuffer.readBits(5);
        bitBuffer.readBits(5);
        bitBuffer.readBits(5);
        return refPicSet;
    }

}
