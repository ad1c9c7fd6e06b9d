/*
 * Acts as a PairChangeListener on a source and target YuvFrame and writes only into the target.
 * Luma is copied for width*height samples. The chroma planes are halved vertically by
 * averageRowPairs, each using its own plane width and height. The shift then runs over each target
 * array's entire length, not only over the samples just written.
 */
package com.uxcam.internals;

/**
 * {@link PairChangeListener} that copies Y, averages row pairs of U and V, and then
 * applies a shift to all three planes of the target frame.
 *
 * Positive shifting divides each value by 2^shift, negative shifting multiplies it by
 * 2^(-shift). If shift is zero the values are left as they are.
 */
public final class PlaneShiftFilter implements PairChangeListener {

    /**
     * The sign picks the direction and the magnitude the bit count. Java's >> keeps the sign, so a
     * negative sample rounds toward negative infinity, e.g. -3 >> 1 gives -2.
     */
    public final int shift;

    /**
     * Writes height/2 output rows of width samples, each the average of a row and the row below.
     * Adding 1 before the shift rounds halves up, e.g. 3 and 4 give (3+4+1)>>1 = 4. The inner loop
     * leaves pIn at the start of the second row, and the outer step skips that row. An odd last
     * row is ignored.
     */
    public static void averageRowPairs(final int[] input, final int[] output, final int width, final int height) {
        for (int r = 0, rOut = 0, pIn = 0; r < (height / 2); ++r, pIn += width) {
            for (int c = 0; c < width; ++c, ++rOut, ++pIn) {
                output[rOut] = (input[pIn] + input[width + pIn] + 1) >> 1;
            }
        }
    }

    public PlaneShiftFilter(final int shiftSize) {
        this.shift = shiftSize;
    }

    @Override
    public final void onPairChanged(final YuvFrame source, final YuvFrame target) {
        // 1. Copy Y as-is
        System.arraycopy(source.planes[0], 0, target.planes[0], 0, source.width*source.height);

        // 2. Average row pairs of U and V
        averageRowPairs(source.planes[1], target.planes[1], source.getPlaneWidth(1), source.getPlaneHeight(1));
        averageRowPairs(source.planes[2], target.planes[2], source.getPlaneWidth(2), source.getPlaneHeight(2));

        // 3. Shifting
        if (this.shift < 0) {
            final int[] targetYSamples = target.planes[0];
            // Negates the stored shift into a left-shift count, e.g. shift -2 turns a sample of
            // 100 into 400.
            int shiftSize = 0 - (this.shift);
            for (int i = 0; i < targetYSamples.length; ++i) {
                targetYSamples[i] = targetYSamples[i] << shiftSize;
            }

            final int[] targetUSamples = target.planes[1];
            shiftSize = 0 - (this.shift);
            for (int i = 0; i < targetUSamples.length; ++i) {
                targetUSamples[i] = targetUSamples[i] << shiftSize;
            }

            final int[] targetVSamples = target.planes[2];
            shiftSize = 0 - (this.shift);
            for (int i = 0; i < targetVSamples.length; ++i) {
                targetVSamples[i] = targetVSamples[i] << shiftSize;
            }
        } else if (this.shift > 0) {
            final int[] targetYSamples = target.planes[0];
            for (int i = 0; i < targetYSamples.length; ++i) {
                // For example, shift 1 turns 255 into 127, dropping the low bit.
                targetYSamples[i] = targetYSamples[i] >> this.shift;
            }

            final int[] targetUSamples = target.planes[1];
            for (int i = 0; i < targetUSamples.length; ++i) {
                targetUSamples[i] = targetUSamples[i] >> this.shift;
            }

            final int[] targetVSamples = target.planes[2];
            for (int i = 0; i < targetVSamples.length; ++i) {
                targetVSamples[i] = targetVSamples[i] >> this.shift;
            }
        }
    }
}
