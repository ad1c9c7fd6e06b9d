/*
 * Converts 4:2:2 planar YUV into packed 8-bit pixels of three ints each, written blue, green, red.
 * Pixels are handled in horizontal pairs that share one U and one V sample. The shift scales
 * samples down to 8 bits first.
 */
package com.uxcam.internals;

public final class Yuv422Converter implements PairChangeListener {
    public final int shift;

    public Yuv422Converter(int shift) {
        this.shift = shift;
    }

    public static final void yuvToRgbPixel(int y, int cb, int cr, int[] out, int offset) {
        int clampedBlue;
        int clampedGreen;
        int clampedRed;
        int u = cb - 128;
        int v = cr - 128;
        // Fixed-point conversion with coefficients scaled by 256, plus 128 to round before the
        // >>8. For Y 235 and U = V = 128, luma is 219*298 = 65262, and each channel is
        // (65262+128)>>8 = 255.
        int luma = (y - 16) * 298;
        int red = (((v * 409) + luma) + 128) >> 8;
        int green = (((luma - (u * 100)) - (v * 208)) + 128) >> 8;
        int blue = (((u * 516) + luma) + 128) >> 8;
        // Each channel is clamped to 0..255.
        if (blue >= 0) {
            clampedBlue = 255;
            if (blue <= 255) {
                clampedBlue = blue;
            }
        } else {
            clampedBlue = 0;
        }
        out[offset] = clampedBlue;
        int greenIndex = offset + 1;
        if (green >= 0) {
            clampedGreen = 255;
            if (green <= 255) {
                clampedGreen = green;
            }
        } else {
            clampedGreen = 0;
        }
        out[greenIndex] = clampedGreen;
        int redIndex = offset + 2;
        if (red >= 0) {
            clampedRed = 255;
            if (red <= 255) {
                clampedRed = red;
            }
        } else {
            clampedRed = 0;
        }
        out[redIndex] = clampedRed;
    }

    @Override // com.uxcam.internals.PairChangeListener
    public final void onPairChanged(YuvFrame source, YuvFrame target) {
        int[] yPlane = source.planes[0];
        int[] uPlane = source.planes[1];
        int[] vPlane = source.planes[2];
        int[] rgb = target.planes[0];
        int height = target.height;
        int width = target.width;
        int lumaIndex = 0;
        int chromaIndex = 0;
        // Indexes never reset per row, so rows must be contiguous. The luma index moves 2 per pair
        // and the chroma index 1, which makes the chroma plane half the luma width.
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col += 2) {
                int y = yPlane[lumaIndex] >> this.shift;
                int u = uPlane[chromaIndex] >> this.shift;
                int v = vPlane[chromaIndex] >> this.shift;
                // The output offset is the luma index times 3, so packed pixels line up with luma
                // positions.
                yuvToRgbPixel(y, u, v, rgb, lumaIndex * 3);
                int nextIndex = lumaIndex + 1;
                yuvToRgbPixel(yPlane[nextIndex] >> this.shift, u, v, rgb, nextIndex * 3);
                lumaIndex += 2;
                chromaIndex++;
            }
        }
    }
}
