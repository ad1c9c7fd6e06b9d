/*
 * Packs bit fields most significant bit first into a 32-bit cache and writes each full cache to
 * the ByteBuffer as four big-endian bytes. flush emits the partly filled remainder rounded up to
 * whole bytes.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

public final class BitWriter {
  public final ByteBuffer buffer;
  public final int startPosition;
  public int cache;
  public int bitCount;

  public BitWriter(ByteBuffer buffer) {
    this.buffer = buffer;
    this.startPosition = buffer.position();
  }

  /**
   * Restores a partly filled cache; pos becomes startPosition without moving the buffer.
   */
  public BitWriter(ByteBuffer buffer, int bitCount, int cache, int pos) {
    this.buffer = buffer;
    this.bitCount = bitCount;
    this.cache = cache;
    this.startPosition = pos;
  }

  public final void flush() {
    // Rounds up to whole bytes, so 13 pending bits write two bytes whose low three bits are zero.
    int towrite = ((bitCount + 7) >> 3);

    for (int i = 0; i < towrite; ++i) {
      buffer.put((byte) (cache >>> 24));
      cache <<= 8;
    }
  }

  public final void writeBit(int i) {
    cache |= i << (31 - bitCount);
    ++bitCount;
    if (bitCount == 32) {
      this.writeInt(cache);
      bitCount = 0;
      cache = 0;
    }
  }

  public final void writeInt(int i) {
    buffer.put((byte) (i >>> 24));
    buffer.put((byte) (i >> 16));
    buffer.put((byte) (i >> 8));
    buffer.put((byte) i);
  }

  public final void writeBits(int val, int n) {
    if (n > 32) {
      throw new IllegalArgumentException("Max 32 bit to write");
    }

    if (n != 0) {
      // Masks val to its low n bits so stray high bits cannot spill into earlier fields. The n !=
      // 0 guard matters because Java masks shift counts to five bits, so -1 >>> 32 would keep
      // every bit.
      val &= (-1 >>> (32 - n));

      int rem = 32 - bitCount;
      if (rem >= n) {
        cache |= val << (rem - n);
        bitCount += n;
        if (bitCount == 32) {
          writeInt(cache);
          bitCount = 0;
          cache = 0;
        }
      } else {
        // A field that straddles the cache finishes the current int with its high bits, writes
        // that int, and starts the next with its low over_n_rem bits; for example, bitCount 28 and
        // n 8 write 4 bits now and carry 4.
        int over_n_rem = n - rem;
        cache |= (val >>> over_n_rem);
        writeInt(cache);
        cache = (val << (32 - over_n_rem));
        bitCount = over_n_rem;
      }

    }
  }
}
