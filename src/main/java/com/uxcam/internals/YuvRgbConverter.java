/*
 * Converts a planar YCbCr frame with 2x2-subsampled chroma into an interleaved buffer of three
 * ints per pixel, when onPairChanged is called. Each 2x2 block of luma samples shares one Cb and
 * one Cr sample. A trailing column and a trailing row cover odd widths and heights. convertPixel
 * does the per-pixel fixed-point math, with rounding, and sends each channel through
 * ColorMath.clamp.
 */
package com.uxcam.internals;

public final class YuvRgbConverter implements PairChangeListener {
    // YCbCr to RGB coefficients in 10-bit fixed point (scaled by 1024)
    public static final int blueFromU = 1815;
    public static final int greenFromU = -352;
    public static final int greenFromV = 731;
    public static final int redFromV = 1436;

    public static final void convertPixel(int yRaw, int cbRaw, int crRaw, int[] dest, int outOff) {
        // Scales luma to the same 1024-based fixed point as the coefficients, and the +512 terms
        // round the >> 10 to the nearest value.
        int y = yRaw << 10;
        int cb = cbRaw - 128;
        int cr = crRaw - 128;
        int redChroma = (redFromV * cr) + 512;
        int greenSum = (((greenFromU * cb) - (greenFromV * cr)) + 512) + y;
        // Channels are written blue, green, red. Neutral chroma (Cb = Cr = 128) with Y = 100 gives
        // 100 in all three. With Cr = 228, red is (102400 + 143600 + 512) >> 10 = 240.
        dest[outOff] = ColorMath.clamp((((blueFromU * cb) + 512) + y) >> 10);
        dest[outOff + 1] = ColorMath.clamp(greenSum >> 10);
        dest[outOff + 2] = ColorMath.clamp((y + redChroma) >> 10);
    }

    @Override
    public final void onPairChanged(YuvFrame currentFrame, YuvFrame rgbFrame) {
        // Luma is indexed with the output frame's width as its row stride, and the output offset
        // is the pixel index times 3.
        int[] yPlane = currentFrame.planes[0];
        int[] cbPlane = currentFrame.planes[1];
        int[] crPlane = currentFrame.planes[2];
        int[] rgbBuffer = rgbFrame.planes[0];
        int width = rgbFrame.width;
        int yOff = 0;
        int cUvOff = 0;
        for (int j = 0; j < rgbFrame.height >> 1; j++) {
            int uvOff = 0;
            // Chroma rows have ceil(width / 2) samples, because chromaOff advances once per pixel
            // pair plus once for an odd last column. For width 5 that is 2 + 1 = 3.
            int chromaOff = cUvOff;
            for (int i = 0; i < rgbFrame.width >> 1; i++) {
                convertPixel(yPlane[yOff + uvOff + 0], cbPlane[chromaOff], crPlane[chromaOff], rgbBuffer, (yOff + uvOff) * 3);
                convertPixel(yPlane[yOff + uvOff + 1], cbPlane[chromaOff], crPlane[chromaOff], rgbBuffer, (yOff + uvOff + 1) * 3);
                // The + width samples are the pixel pair in the next luma row, which shares this
                // chroma sample.
                convertPixel(yPlane[yOff + uvOff + width], cbPlane[chromaOff], crPlane[chromaOff], rgbBuffer, (yOff + uvOff + width) * 3);
                convertPixel(yPlane[yOff + uvOff + width + 1], cbPlane[chromaOff], crPlane[chromaOff], rgbBuffer, (yOff + uvOff + width + 1) * 3);
                uvOff += 2;
                chromaOff++;
            }
            if ((rgbFrame.width & 1) != 0) {
                convertPixel(yPlane[yOff + uvOff + 0], cbPlane[chromaOff], crPlane[chromaOff], rgbBuffer, (yOff + uvOff) * 3);
                convertPixel(yPlane[yOff + uvOff + width], cbPlane[chromaOff], crPlane[chromaOff], rgbBuffer, (yOff + uvOff + width) * 3);
                chromaOff++;
            }
            // Skips two luma rows per pass, while chroma carries on from where this row ended.
            yOff += width << 1;
            cUvOff = chromaOff;
        }
        // For an odd height, the last luma row has no partner row, so it takes the next chroma row
        // on its own.
        if ((rgbFrame.height & 1) != 0) {
            int lastRowOff = 0;
            int lastRowChromaOff = cUvOff;
            for (int i = 0; i < rgbFrame.width >> 1; i++) {
                convertPixel(yPlane[yOff + lastRowOff + 0], cbPlane[lastRowChromaOff], crPlane[lastRowChromaOff], rgbBuffer, (yOff + lastRowOff) * 3);
                convertPixel(yPlane[yOff + lastRowOff + 1], cbPlane[lastRowChromaOff], crPlane[lastRowChromaOff], rgbBuffer, (yOff + lastRowOff + 1) * 3);
                lastRowOff += 2;
                lastRowChromaOff++;
            }
            if ((rgbFrame.width & 1) != 0) {
                convertPixel(yPlane[yOff + lastRowOff + 0], cbPlane[lastRowChromaOff], crPlane[lastRowChromaOff], rgbBuffer, (yOff + lastRowOff) * 3);
            }
        }
    }
}
