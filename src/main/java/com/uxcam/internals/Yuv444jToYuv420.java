/*
 * Converts a frame with full-size chroma planes into one whose chroma is halved in both
 * directions, compressing every sample's range by 7/8 along the way. Luma keeps its size and is
 * offset by 16. Chroma is scaled around 128 before each 2x2 block is averaged.
 */
package com.uxcam.internals;

/**
 * Scales Y samples by 7/8 with an offset of 16, and scales chroma samples by 7/8 around 128
 * while averaging each 2x2 block into a half-size plane.
 */
public final class Yuv444jToYuv420 implements PairChangeListener {
    @Override
    public final void onPairChanged(final YuvFrame source, final YuvFrame target) {
        final int[] inY = source.planes[0];
        final int[] inU = source.planes[1];
        final int[] inV = source.planes[2];
        final int[] outY = target.planes[0];
        final int[] outU = target.planes[1];
        final int[] outV = target.planes[2];

        // 1. Y: Y * 7 / 8 + 16
        for (int i = 0; i < (source.getPlaneWidth(0) * source.getPlaneHeight(0)); ++i) {
            // 7168/8192 is 7/8 in fixed point: 255 gives 223 after the shift and 239 after the
            // offset, and 0 gives 16.
            outY[i] = ((inY[i] * 7168) >> 13) + 16;
        }

        // 2. U and V: downsample
        downsampleChroma(inU, outU, source.getPlaneWidth(1),  source.getPlaneHeight(1));
        downsampleChroma(inV, outV, source.getPlaneWidth(2),  source.getPlaneHeight(2));
    }

    /**
     * Reads width*height samples and writes (height/2)*(width/2). Width must be even, because each
     * step reads column c+1, and an odd last row is ignored. Example: 128, 128 over 255, 255 scale
     * to 128, 128, 239, 239 and average to (734+2)>>2 = 184.
     */
    public static void downsampleChroma(final int[] inPlane, final int[] outPlane, final int width, final int height) {
        for (int r = 0, pIn = 0, pOut = 0; r < (height >> 1); ++r) {
            // Handle N * 2 columns
            for (int c = 0; c < width;) {
                // Two samples from this row and the two below them
                int a = (((inPlane[pIn] - 128) * 7168) >> 13) + 128;
                int b = (((inPlane[pIn + 1] - 128) * 7168) >> 13) + 128;
                int c1 = (((inPlane[pIn + width] - 128) * 7168) >> 13) + 128;
                int d = (((inPlane[pIn + width + 1] - 128) * 7168) >> 13) + 128;

                // Average and (naive) round to nearest
                int y = (a + b + c1 + d + 2) >> 2;

                // Store
                outPlane[pOut++] = y;

                // Advance
                c += 2;
                // After the inner loop, pIn has moved width samples and sits at the start of the
                // pair's second row.
                pIn += 2;
            }

            // Skip the second row of the pair, don't reset output
            pIn += width;
        }
    }
}
