/*
 * For each target pixel, reads the Y, U and V samples at one shared index and has YuvRgbConverter
 * write three outputs into target plane 0.
 */
package com.uxcam.internals;

/**
 * Converts planar YUV samples to packed three-component pixels.
 */
public final class PlanarToPackedFilter implements PairChangeListener {

    public PlanarToPackedFilter() {
    }

    @Override
    public final void onPairChanged(final YuvFrame source, final YuvFrame target) {
        final int[][] inSamples = source.planes;
        final int[] inPlaneY = inSamples[0];
        final int[] inPlaneU = inSamples[1];
        final int[] inPlaneV = inSamples[2];
        final int[] outPlane = target.planes[0];

        // Chroma is indexed like luma, so all three source planes need width*height samples of the
        // target size, and the output needs three times that.
        for (int r = 0, pIn = 0, pOut = 0; r < target.height; ++r) {
            for (int c = 0; c < target.width; ++c) {
                YuvRgbConverter.convertPixel(inPlaneY[pIn], inPlaneU[pIn], inPlaneV[pIn], outPlane, pOut);
                ++pIn;
                // The output advances three slots per pixel, e.g. the pixel at index 2 starts
                // writing at 6.
                pOut += 3;
            }
        }
    }
}
