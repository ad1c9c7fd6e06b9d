package com.uxcam.internals;

/**
 * Converts packed RGB (3 ints per pixel) to full-range (JFIF) YUV 4:2:0, the layout the software
 * H.264 encoder takes. Each chroma sample is the average of a 2x2 block; odd trailing rows and
 * columns are dropped.
 */
public final class RgbToYuv420J implements PairChangeListener {

    @Override
    public void onPairChanged(YuvFrame inputFrame, YuvFrame outputFrame) {
        int iW = inputFrame.width;
        int oW = outputFrame.width;
        int[] rgb = inputFrame.planes[0];
        int[][] out = outputFrame.planes;
        int uvIdx = 0;
        for (int row = 0; row < inputFrame.height >> 1; row++) {
            int oIdx = row * 2 * oW;
            int iIdx = row * 2 * iW * 3;
            for (int col = 0; col < inputFrame.width >> 1; col++) {
                out[1][uvIdx] = 0;
                out[2][uvIdx] = 0;
                convertPixel(rgb, iIdx, out, oIdx, uvIdx);
                convertPixel(rgb, iIdx + 3, out, oIdx + 1, uvIdx);
                convertPixel(rgb, iIdx + iW * 3, out, oIdx + oW, uvIdx);
                convertPixel(rgb, iIdx + iW * 3 + 3, out, oIdx + oW + 1, uvIdx);
                // Rounded average of the four chroma contributions.
                out[1][uvIdx] = (out[1][uvIdx] + 2) >> 2;
                out[2][uvIdx] = (out[2][uvIdx] + 2) >> 2;
                uvIdx++;
                oIdx += 2;
                iIdx += 6;
            }
        }
    }

    /**
     * Writes the luma of one pixel and adds its chroma to the block's sums. Grey input (r = g = b)
     * gives chroma of exactly 128.
     */
    public static void convertPixel(int[] rgb, int off, int[][] out, int yIdx, int uvIdx) {
        int r = rgb[off];
        int g = rgb[off + 1];
        int b = rgb[off + 2];
        out[0][yIdx] = ColorMath.clamp((77 * r + 150 * g + 29 * b + 128) >> 8);
        out[1][uvIdx] += ColorMath.clamp(((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128);
        out[2][uvIdx] += ColorMath.clamp(((128 * r - 107 * g - 21 * b + 128) >> 8) + 128);
    }
}
