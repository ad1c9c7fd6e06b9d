/*
 * Converts a packed RGB frame (three ints per pixel in planes[0]) into a luma plane and two chroma
 * planes. Chroma is taken once per horizontal pixel pair on every row, and each value is scaled
 * left by shift bits.
 */
package com.uxcam.internals;

public final class ChromaScaleConverter implements PairChangeListener {

    public final int shift;
    public final int extraShift;

    public ChromaScaleConverter(int shift) {
        this.shift = shift;
        this.extraShift = 1;
    }

    @Override
    public final void onPairChanged(YuvFrame inputFrame, YuvFrame outputFrame) {
        int[] inputData = inputFrame.planes[0];
        int[][] outputData = outputFrame.planes;

        int iIdx = 0;
        int oIdx = 0;
        int uvIdx = 0;

        // Every row is visited and only width is halved, so chroma gets one entry per pixel pair
        // per row; iIdx moves 6 ints per pair.
        for (int ay4 = 0; ay4 < inputFrame.height; ++ay4) {
            for (int ax4 = 0; ax4 < inputFrame.width >> 1; ++ax4) {
                outputData[1][uvIdx] = 0;
                outputData[2][uvIdx] = 0;

                // Reuses ChromaShiftConverter.convertYuvPixel, which clamps before the shift here
                // and adds chroma into slots zeroed just above.
                ChromaShiftConverter.convertYuvPixel(inputData[iIdx], inputData[iIdx + 1], inputData[iIdx + 2], outputData[0], oIdx, outputData[1], uvIdx, outputData[2], uvIdx);
                outputData[0][oIdx] <<= shift;

                ChromaShiftConverter.convertYuvPixel(inputData[iIdx + 3], inputData[iIdx + 3 + 1], inputData[iIdx + 3 + 2], outputData[0], oIdx + 1, outputData[1], uvIdx, outputData[2], uvIdx);
                outputData[0][oIdx + 1] <<= shift;

                oIdx += 2;
                // The two pixels' chroma are summed, so shifting left by shift and then right by
                // extraShift averages them at the scaled range; e.g. 100+120 with shift 2 gives
                // 880>>1 = 440.
                outputData[1][uvIdx] <<= shift;
                outputData[1][uvIdx] >>= extraShift;

                outputData[2][uvIdx] <<= shift;
                outputData[2][uvIdx] >>= extraShift;

                uvIdx++;
                iIdx += 2 * 3;
            }
        }
    }
}
