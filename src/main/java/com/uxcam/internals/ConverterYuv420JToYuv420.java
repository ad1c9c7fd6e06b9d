/*
 * Rescales every sample of a three-plane frame from left into the matching index of right, plane
 * by plane: luma 0..255 is squeezed into 16..239, and chroma is squeezed around 128 into the same
 * range. Each loop's length comes from left's plane size, so right's planes must hold at least as
 * many samples. As an example, mid-grey luma 128 gives 128*7168 = 917504, shifted right by 13
 * gives 112, plus 16 gives 128 again.
 */
package com.uxcam.internals;

public final class ConverterYuv420JToYuv420 implements PairChangeListener {
    @Override
    public final void onPairChanged(YuvFrame left, YuvFrame right) {
        // Fixed-point scale by 7168/8192 = 0.875; luma 255 gives 223 + 16 = 239 and 0 gives 16.
        int size = 13;
        int delta = 7168; // 0.875 * 8192

        int[] srcY = left.planes[0];
        int[] dstY = right.planes[0];
        // Plane 0 is read and written by the same flat index, so no row stride is involved.
        for (int i = 0; i < left.getPlaneWidth(0) * left.getPlaneHeight(0); i++) {
            dstY[i] = ((srcY[i] * delta) >> size) + 16;
        }

        int[] srcU = left.planes[1];
        int[] dstU = right.planes[1];
        // Each chroma plane is sized by its own getPlaneWidth and getPlaneHeight, not by the luma
        // size.
        for (int i = 0; i < left.getPlaneWidth(1) * left.getPlaneHeight(1); i++) {
            // Chroma is scaled around 128, and the arithmetic shift rounds down: 0 becomes 16 and
            // 255 becomes 239.
            dstU[i] = ((((srcU[i] - 128) * delta) >> size) + 128);
        }

        int[] srcV = left.planes[2];
        int[] dstV = right.planes[2];
        for (int i = 0; i < left.getPlaneWidth(2) * left.getPlaneHeight(2); i++) {
            dstV[i] = ((((srcV[i] - 128) * delta) >> size) + 128);
        }
    }
}
