/*
 * Checks that a 4x4 RGB frame survives the trip to YUV420 and to YUV420J and back, with each
 * channel within 3 of its input. RGB pixels sit interleaved in planes[0], three ints per pixel;
 * the converters come from ConverterRegistry's map, keyed first by source and then by target
 * format.
 */
package com.uxcam.internals;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class ColorConversionTest {

    /** 2x2 blocks of one colour each, so chroma subsampling loses nothing. */
    private static final int[][] BLOCK_COLOURS = {{200, 30, 60}, {10, 220, 90}, {40, 70, 250}, {128, 128, 128}};

    @Test
    public void rgbFrameSurvivesYuv420AndBackWithinRounding() {
        for (ColorFormat yuv : new ColorFormat[]{ColorFormat.YUV420, ColorFormat.YUV420J}) {
            YuvFrame rgb = YuvFrame.create(4, 4, ColorFormat.RGB);
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    // Picks the pixel's 2x2 block: for x = 3, y = 1 the index is 0 * 2 + 1 = 1,
                    // giving {10, 220, 90}.
                    int[] colour = BLOCK_COLOURS[(y / 2) * 2 + x / 2];
                    // Each pixel's three channels start at (y * 4 + x) * 3; for x = 3, y = 1 that
                    // is 21.
                    System.arraycopy(colour, 0, rgb.planes[0], (y * 4 + x) * 3, 3);
                }
            }
            YuvFrame planar = YuvFrame.create(4, 4, yuv);
            YuvFrame back = YuvFrame.create(4, 4, ColorFormat.RGB);
            // The forward converter fills `planar`, and the backward one reads it into `back`.
            converter(ColorFormat.RGB, yuv).onPairChanged(rgb, planar);
            converter(yuv, ColorFormat.RGB).onPairChanged(planar, back);

            for (int i = 0; i < 16; i++) {
                int[] in = {rgb.planes[0][i * 3], rgb.planes[0][i * 3 + 1], rgb.planes[0][i * 3 + 2]};
                // The YUV to RGB converters write each pixel as B, G, R.
                assertEquals(yuv + " red of pixel " + i, in[0], back.planes[0][i * 3 + 2], 3);
                assertEquals(yuv + " green of pixel " + i, in[1], back.planes[0][i * 3 + 1], 3);
                assertEquals(yuv + " blue of pixel " + i, in[2], back.planes[0][i * 3], 3);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static PairChangeListener converter(ColorFormat from, ColorFormat to) {
        return ((Map<ColorFormat, PairChangeListener>) ConverterRegistry.converters.get(from)).get(to);
    }
}
