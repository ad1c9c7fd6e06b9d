/*
 * Per pixel, shifts Y, U and V down by shift and applies fixed-point coefficients scaled by 256.
 * Adding 128 before the >> 8 rounds each channel to nearest, and the result is clamped to 0..255.
 */
package com.uxcam.internals;

/**
 * Filter that converts Y/U/V planes to three-channel packed sample data,
 * written in B, G, R order.
 */
public final class YuvToRgbFilter implements PairChangeListener {
    /**
     * Right-shift applied to every input sample, e.g. 2 maps a 0..1023 range onto 0..255.
     */
    public final int shift;

    public YuvToRgbFilter(final int shiftSize) {
        this.shift = shiftSize;
    }

    @Override
    public final void onPairChanged(final YuvFrame source, final YuvFrame target) {
        final int[][] inSamples = source.planes;
        final int[] inPlaneY = inSamples[0];
        final int[] inPlaneU = inSamples[1];
        final int[] inPlaneV = inSamples[2];
        final int[] outPlane = target.planes[0];

        for (int r = 0, pIn = 0, pOut = 0; r < target.height; ++r) {
            for (int c = 0; c < target.width; ++c) {
                // Chroma is indexed like luma, so U and V must be full resolution with
                // width*height samples.
                final int y = inPlaneY[pIn] >> this.shift;
                final int u = inPlaneU[pIn] >> this.shift;
                final int v = inPlaneV[pIn] >> this.shift;

                final int Too = u-128;
                final int Voo = v-128;
                // Example: Y 235 with U and V at 128 gives Yoo 65262, and every channel becomes
                // (65262+128)>>8 = 255; Y 16 gives 0.
                final int Yoo = (y-16)*298;

                final int Rint = (Yoo + (Voo * 409)                 + 128) >> 8;
                final int Gint = (Yoo - (Too * 100) - (Voo * 208)   + 128) >> 8;
                final int Bint = (Yoo                + (Too * 516)  + 128) >> 8;

                // Clamping matters: Y 255 with neutral chroma yields 278 before it is capped to
                // 255.
                outPlane[pOut++] = (Bint < 0) ? 0 : ((Bint > 255) ? 255 : Bint);
                outPlane[pOut++] = (Gint < 0) ? 0 : ((Gint > 255) ? 255 : Gint);
                outPlane[pOut++] = (Rint < 0) ? 0 : ((Rint > 255) ? 255 : Rint);

                ++pIn;
            }
        }
    }
}
