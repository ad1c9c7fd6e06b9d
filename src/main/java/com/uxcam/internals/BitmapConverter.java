/*
 * Copies an Android Bitmap's pixels into the single plane of a new RGB frame, three ints per pixel
 * in row order, and drops alpha.
 */
package com.uxcam.internals;

import android.graphics.Bitmap;

public abstract class BitmapConverter {

    public static YuvFrame fromBitmap(Bitmap bitmap) {
        YuvFrame rgb = YuvFrame.create(bitmap.getWidth(), bitmap.getHeight(), ColorFormat.RGB);
        int[] data0 = rgb.planes[0];
        // getPixels fills one int per pixel with a stride equal to the width, so srcIdx advances
        // linearly through the rows.
        int[] bmpData = new int[((bitmap.getWidth() * bitmap.getHeight()))];

        bitmap.getPixels(bmpData, 0, bitmap.getWidth(), 0, 0,
                bitmap.getWidth(), bitmap.getHeight());

        // Declare dstIdx outside the loop to maintain its value
        int dstIdx = 0;
        int srcIdx = 0;

        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Red sits in bits 16 to 23, green in bits 8 to 15 and blue in bits 0 to 7; for
                // example, 0xFF336699 gives 0x33, 0x66 and 0x99.
                int r = (bmpData[srcIdx] >> 16) & 0xFF;
                int g = (bmpData[srcIdx] >> 8) & 0xFF;
                int b = bmpData[srcIdx] & 0xFF;

                data0[dstIdx] = r;
                data0[dstIdx + 1] = g;
                data0[dstIdx + 2] = b;

                srcIdx++;
                dstIdx += 3;
            }
        }
        return rgb;
    }
}
