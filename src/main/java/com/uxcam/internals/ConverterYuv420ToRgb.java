/*
 * Fills rgbFrame's packed plane from yuvFrame's three planes, converting every output pixel with
 * the shared per-pixel routine. Width and height come only from rgbFrame, so yuvFrame's planes
 * must be at least that large. Odd widths and heights get extra single-column and single-row
 * passes, and each of those partial blocks still uses its own chroma sample.
 */
package com.uxcam.internals;

/**
 * Converts a planar YUV 4:2:0 frame into packed RGB; each chroma sample covers a 2x2 pixel block.
 */
public final class ConverterYuv420ToRgb implements PairChangeListener {

    @Override
    public final void onPairChanged(YuvFrame yuvFrame, YuvFrame rgbFrame) {
        int[] y = yuvFrame.planes[0];
        int[] u = yuvFrame.planes[1];
        int[] v = yuvFrame.planes[2];
        int[] rgb = rgbFrame.planes[0];

        int width = rgbFrame.width;
        int height = rgbFrame.height;

        // rowOffset is the luma index of the first pixel in the current pair of rows. uvIdx
        // advances once per chroma sample and is never reset.
        int rowOffset = 0;
        int uvIdx = 0;

        // First pass: process pairs of rows
        for (int chromaRow = 0; chromaRow < height >> 1; chromaRow++) {
            for (int chromaCol = 0; chromaCol < rgbFrame.width >> 1; chromaCol++) {
                int topLeft = (chromaCol << 1) + rowOffset;
                // The output index is the luma index times three because RGB is packed as three
                // ints per pixel.
                Yuv422Converter.yuvToRgbPixel(y[topLeft], u[uvIdx], v[uvIdx], rgb, topLeft * 3);
                int topRight = topLeft + 1;
                Yuv422Converter.yuvToRgbPixel(y[topRight], u[uvIdx], v[uvIdx], rgb, topRight * 3);
                int bottomLeft = topLeft + width;
                Yuv422Converter.yuvToRgbPixel(y[bottomLeft], u[uvIdx], v[uvIdx], rgb, bottomLeft * 3);
                int bottomRight = bottomLeft + 1;
                Yuv422Converter.yuvToRgbPixel(y[bottomRight], u[uvIdx], v[uvIdx], rgb, bottomRight * 3);
                uvIdx++;
            }

            // Right edge
            if ((rgbFrame.width & 1) != 0) {
                int top = rgbFrame.width - 1 + rowOffset;
                Yuv422Converter.yuvToRgbPixel(y[top], u[uvIdx], v[uvIdx], rgb, top * 3);
                int bottom = top + width;
                Yuv422Converter.yuvToRgbPixel(y[bottom], u[uvIdx], v[uvIdx], rgb, bottom * 3);
                uvIdx++;
            }

            // Skips two luma rows; for example, width 5 moves rowOffset by 10.
            rowOffset += width * 2;
        }

        // Handle last row if odd
        if ((height & 1) != 0) {
            for (int chromaCol = 0; chromaCol < rgbFrame.width >> 1; chromaCol++) {
                int left = (chromaCol << 1) + rowOffset;
                Yuv422Converter.yuvToRgbPixel(y[left], u[uvIdx], v[uvIdx], rgb, left * 3);
                int right = left + 1;
                Yuv422Converter.yuvToRgbPixel(y[right], u[uvIdx], v[uvIdx], rgb, right * 3);
                uvIdx++;
            }

            // Last pixel of the row if width is odd
            if ((rgbFrame.width & 1) != 0) {
                int last = rgbFrame.width - 1 + rowOffset;
                Yuv422Converter.yuvToRgbPixel(y[last], u[uvIdx], v[uvIdx], rgb, last * 3);
            }
        }
    }
}
