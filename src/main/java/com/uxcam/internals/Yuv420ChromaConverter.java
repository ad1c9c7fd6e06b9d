/*
 * Converts a packed RGB frame (three ints per pixel in planes[0]) into a full-size luma plane and
 * U and V planes holding one value per 2×2 block. Each block's pixels are taken top-left,
 * bottom-left, top-right, bottom-right. convertYuvPixel sets each luma and adds chroma into the
 * block's slots, which the loop zeroes first and averages afterwards with >>2.
 */
package com.uxcam.internals;

public final class Yuv420ChromaConverter implements PairChangeListener {

    @Override
    public final void onPairChanged(YuvFrame inputFrame, YuvFrame outputFrame) {
        int iW = inputFrame.width;
        // oW is the output row stride: bottom-row pixels land at oIdx + oW, and iW*3 plays the
        // same role in the input.
        int oW = outputFrame.width;

        int[] inputData = inputFrame.planes[0];
        int[][] outputData = outputFrame.planes;

        int iIdx = 0;
        int oIdx = 0;
        int uvIdx = 0;

        // Halving with >>1 drops an odd last row or column; e.g. a 5×3 input gives 2×1 blocks
        // covering only 4×2 pixels.
        for (int ay4 = 0; ay4 < inputFrame.height >> 1; ++ay4) {
            for (int ax4 = 0; ax4 < inputFrame.width >> 1; ++ax4) {
                outputData[1][uvIdx] = 0;
                outputData[2][uvIdx] = 0;

                convertYuvPixel(inputData[iIdx], inputData[iIdx + 1], inputData[iIdx + 2], outputData[0], oIdx, outputData[1], uvIdx, outputData[2], uvIdx);
                outputData[0][oIdx] = outputData[0][oIdx];

                convertYuvPixel(inputData[iIdx + iW * 3], inputData[iIdx + 1 + iW * 3], inputData[iIdx + 2 + iW * 3], outputData[0], oIdx + oW, outputData[1], uvIdx, outputData[2], uvIdx);
                outputData[0][oIdx + oW] = outputData[0][oIdx + oW];

                convertYuvPixel(inputData[iIdx + 3], inputData[iIdx + 3 + 1], inputData[iIdx + 3 + 2], outputData[0], oIdx + 1, outputData[1], uvIdx, outputData[2], uvIdx);
                outputData[0][oIdx + 1] = outputData[0][oIdx + 1];

                convertYuvPixel(inputData[iIdx + iW * 3 + 3], inputData[iIdx + iW * 3 + 3 + 1], inputData[iIdx + iW * 3 + 3 + 2], outputData[0], oIdx + oW + 1, outputData[1], uvIdx, outputData[2], uvIdx);
                outputData[0][oIdx + oW + 1] = outputData[0][oIdx + oW + 1];

                oIdx += 2;
                // Averages the four summed chroma values; e.g. four V values of 140 sum to 560 and
                // give 140.
                outputData[1][uvIdx] >>= 2;
                outputData[2][uvIdx] >>= 2;

                uvIdx++;
                iIdx += 2 * 3;
            }
            // After a block row, both indices skip the second row that the bottom pixels already
            // used.
            oIdx += oW;
            iIdx += iW * 3;
        }
    }

    /**
     * Fixed-point conversion in which + binds tighter than >>, so +128 rounds the whole sum before
     * the divide by 256. For white (255,255,255), y is 56228>>8 = 219, plus 16 gives 235, and U
     * and V both come out as 128. Chroma is added, not stored, so the slots must be zeroed first.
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
