/*
 * Decodes n values from a bit stream as running deltas modulo 256, starting at 8. Once the running
 * value hits zero, no more bits are read and the last nonzero value repeats.
 */
package com.uxcam.internals;

public final class DeltaDecoder {

    public int[] values;

    public DeltaDecoder() {
    }

    public static DeltaDecoder decode(BitReader bitBuffer, int n) {
        DeltaDecoder deltaDecoder = new DeltaDecoder();
        deltaDecoder.values = new int[n];
        int running = 8;
        int lastKept = 8;
        for (int i = 0; i < n; i++) {
            if (running != 0) {
                // Adding 256 before % keeps the result in 0..255 for negative deltas: running 8
                // with delta -9 gives (-9+8+256)%256 = 255.
                running = (BitReaders.readSigned(bitBuffer) + running + 256) % 256;
            }
            deltaDecoder.values[i] = running != 0 ? running : lastKept;
            if (running != 0) {
                lastKept = running;
            }
        }
        return deltaDecoder;
    }
}
