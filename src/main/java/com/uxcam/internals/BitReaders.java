package com.uxcam.internals;

/**
 * Exp-Golomb codes of H.264 bitstreams.
 */
public final class BitReaders {
    /** ue(v): leading zero bits, a one, then as many suffix bits. */
    public static int readUnsigned(BitReader reader) {
        int zeros = 0;
        while (reader.readBit() == 0 && zeros < 32) {
            zeros++;
        }
        return zeros == 0 ? 0 : (1 << zeros) - 1 + reader.readBits(zeros);
    }

    /** se(v): 1, 2, 3, 4 ... map to 1, -1, 2, -2 ... */
    public static int readSigned(BitReader reader) {
        int code = readUnsigned(reader);
        return (code & 1) != 0 ? (code + 1) >> 1 : -(code >> 1);
    }
}
