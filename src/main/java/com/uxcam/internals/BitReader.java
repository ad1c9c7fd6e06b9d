/*
 * Reads big-endian bit fields from a ByteBuffer through a 32-bit cache whose top bit is the next
 * bit to read. bitsUsed counts the cache bits already consumed, and refill loads the next bytes
 * once all 32 are used.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

public final class BitReader {
    public final ByteBuffer buffer;
    public int cache;
    public int bitsUsed;

    public BitReader(ByteBuffer buffer) {
        this.buffer = buffer;
        this.cache = refill();
        // refill has already subtracted from bitsUsed, so this reset makes reading start from a
        // count of zero.
        bitsUsed = 0;
    }

    public final int readBit() {
        int b = cache >>> 31;
        cache <<= 1;
        if (++bitsUsed == 32)
            cache = refill();

        return b;
    }

    /**
     * With four or more bytes left, the cache is fully refilled and bitsUsed drops by 32. With
     * fewer, the missing bytes read as zero and bitsUsed drops only by the bits actually read.
     */
    public final int refill() {
        int b1, b2, b3, b4;
        if (buffer.remaining() >= 4) {
            bitsUsed -= 32;
            b4 = (buffer.get() & 0xff);
            b3 = (buffer.get() & 0xff);
            b2 = (buffer.get() & 0xff);
            // b1 stays signed here and is masked on return, which gives the same byte value.
            b1 = buffer.get();
            return (b4 << 24) | (b3 << 16) | (b2 << 8) | (b1 & 0xff);
        } else {
            bitsUsed -= (buffer.remaining() << 3);
            b4 = buffer.hasRemaining() ? (buffer.get() & 0xff) : 0;
            b3 = buffer.hasRemaining() ? (buffer.get() & 0xff) : 0;
            b2 = buffer.hasRemaining() ? (buffer.get() & 0xff) : 0;
            b1 = buffer.hasRemaining() ? buffer.get() : 0;
            return (b4 << 24) | (b3 << 16) | (b2 << 8) | (b1 & 0xff);
        }
    }

    public final int readBits(int len) {
        if (len > 32)
            throw new IllegalArgumentException("Can not read more then 32 bit");
        int total;
        // A read that crosses the cache end takes the unread bits, refills, then ORs in the rest.
        // For example, with bitsUsed 28 and len 8, it takes 4 bits, shifts them left by 4 and adds
        // the next 4.
        if (bitsUsed + len > 31) {
            int left = (cache >>> bitsUsed);
            len -= 32 - bitsUsed;
            total = left << len;
            bitsUsed = 32;
            cache = refill();
        } else {
            total = 0;
        }

        if (len != 0) {
            total |= (cache >>> (32 - len));
            cache <<= len;
            bitsUsed += len;
        }

        return total;
    }
}
