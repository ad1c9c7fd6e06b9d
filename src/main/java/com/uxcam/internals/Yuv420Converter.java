/*
 * Converts 4:2:2 planar samples to 4:2:0 and widens the value range. Luma has 16 removed and is
 * scaled by 9362 >> upShift. Each output chroma row averages two source rows, each scaled the same
 * way around a centre bias. The constructor's shift moves that bias and the shift amount to match
 * the input depth.
 */
package com.uxcam.internals;

public final class Yuv420Converter implements PairChangeListener {
    public final int upShift;
    public final int bias;
    public final int counterBias;

    /**
     * A shift below -13 makes upShift negative and throws. Shift 2 gives upShift 15, bias 512 and
     * counterBias 128; shift -2 gives 11, 128 and 512.
     */
    public Yuv420Converter(int shift) {
        int upShift = shift + 13;
        this.upShift = upShift;
        if (upShift >= 0) {
            this.bias = 128 << Math.max(shift, 0);
            this.counterBias = 128 << Math.max(0 - shift, 0);
        } else {
            throw new IllegalArgumentException("Maximum upshift allowed: " + upShift);
        }
    }

    // Averages each pair of chroma rows into one output row.
    public final void convertChroma(int[] src, int[] dst, int width, int height) {
        int srcIndex = 0;
        int dstIndex = 0;
        // height/2 drops an odd last row, and srcIndex += width below skips the second row of each
        // pair, which belowIndex already read.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width; col++) {
                int top = src[srcIndex];
                int bias = this.bias;
                int topValue = (((top - bias) * 9362) >> this.upShift) + this.counterBias;
                int belowIndex = srcIndex + width;
                dst[dstIndex] = (topValue + ((((src[belowIndex] - bias) * 9362) >> this.upShift) + this.counterBias) + 1) >> 1;
                srcIndex++;
                dstIndex++;
            }
            srcIndex += width;
        }
    }

    @Override // com.uxcam.internals.PairChangeListener
    public final void onPairChanged(YuvFrame source, YuvFrame target) {
        int[] srcLuma = source.planes[0];
        int[] dstLuma = target.planes[0];
        for (int i = 0; i < source.getPlaneHeight(0) * source.getPlaneWidth(0); i++) {
            // With shift 0, Y 235 gives (219*9362)>>13 = 250 and Y 16 gives 0.
            dstLuma[i] = ((srcLuma[i] - 16) * 9362) >> this.upShift;
        }
        convertChroma(source.planes[1], target.planes[1], source.getPlaneWidth(1), source.getPlaneHeight(1));
        convertChroma(source.planes[2], target.planes[2], source.getPlaneWidth(2), source.getPlaneHeight(2));
    }
}
