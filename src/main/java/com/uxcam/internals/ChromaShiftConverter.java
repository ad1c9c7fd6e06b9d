/*
 * Converts a packed RGB frame (three ints per pixel in planes[0]) into full-resolution luma in
 * plane 0 and one U and one V value per 2×2 pixel block in planes 1 and 2. The loop walks the
 * blocks, and the static convertYuvPixel writes each luma and adds chroma into the block's slots,
 * which are zeroed first and averaged last.
 */
package com.uxcam.internals;

public final class ChromaShiftConverter implements PairChangeListener {

    public final int shift = 2;

    @Override
    public final void onPairChanged(YuvFrame inputFrame, YuvFrame outputFrame) {
        int iW = inputFrame.width;
        int oW = outputFrame.width;

        int[] inputData = inputFrame.planes[0];
        int[][] outputData = outputFrame.planes;

        int iIdx = 0;
        int oIdx = 0;
        int uvIdx = 0;

        // Each pass covers two pixel rows, so after a block row oIdx skips oW more and iIdx skips
        // iW*3 more, past the row the bottom pixels used.
        for (int ay4 = 0; ay4 < inputFrame.height >> 1; ++ay4) {
            for (int ax4 = 0; ax4 < inputFrame.width >> 1; ++ax4) {
                outputData[1][uvIdx] = 0;
                outputData[2][uvIdx] = 0;

                convertYuvPixel(inputData[iIdx], inputData[iIdx + 1], inputData[iIdx + 2], outputData[0], oIdx, outputData[1], uvIdx, outputData[2], uvIdx);

                convertYuvPixel(inputData[iIdx + iW * 3], inputData[iIdx + 1 + iW * 3], inputData[iIdx + 2 + iW * 3], outputData[0], oIdx + oW, outputData[1], uvIdx, outputData[2], uvIdx);

                convertYuvPixel(inputData[iIdx + 3], inputData[iIdx + 3 + 1], inputData[iIdx + 3 + 2], outputData[0], oIdx + 1, outputData[1], uvIdx, outputData[2], uvIdx);

                convertYuvPixel(inputData[iIdx + iW * 3 + 3], inputData[iIdx + iW * 3 + 3 + 1], inputData[iIdx + iW * 3 + 3 + 2], outputData[0], oIdx + oW + 1, outputData[1], uvIdx, outputData[2], uvIdx);

                oIdx += 2;
                // The four summed chroma values are averaged by the shift of 2; e.g. U values 128,
                // 130, 132 and 134 sum to 524 and give 131.
                outputData[1][uvIdx] >>= shift;
                outputData[2][uvIdx] >>= shift;

                uvIdx++;
                iIdx += 2 * 3;
            }
            oIdx += oW;
            iIdx += iW * 3;
        }
    }

    /**
     * Fixed-point conversion in which + binds tighter than >>, so +128 rounds the whole sum before
     * the divide by 256. Luma gets 16, is clamped to 0–255 and stored; U and V get 128, are
     * clamped and added, so callers must zero those slots. For black (0,0,0) this gives Y 16 and
     * U, V 128.
     */
    public static void convertYuvPixel(int r, int g, int b, int[] yComponent, int i0, int[] uComponent, int i1, int[] vComponent, int i2) {
        int u = 112 * b + (-38 * r - 74 * g) + 128 >> 8;
        int v = 112 * r - 94 * g - 18 * b + 128 >> 8;
        int y = 25 * b + (66 * r + 129 * g) + 128 >> 8;

        yComponent[i0] = (y += 16) < 0 ? 0 : y > 255 ? 255 : y;

        uComponent[i1] += (u += 128) < 0 ? 0 : u > 255 ? 255 : u;
        vComponent[i2] += (v += 128) < 0 ? 0 : v > 255 ? 255 : v;
    }
}
