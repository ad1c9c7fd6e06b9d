/*
 * Builds, once at class load, a two-level lookup: the outer map goes from source ColorFormat to an
 * inner map, and the inner map goes from target ColorFormat to the object that converts frames
 * between them. Both maps are raw HashMaps, so values come back as Object and must be cast. Every
 * inner map sends its own source format to an IdentityTransform. A pair that is never registered,
 * such as YUV444 to YUV422, gives null from the inner get.
 */
package com.uxcam.internals;

import java.util.HashMap;

public abstract class ConverterRegistry {
    /**
     * Public and mutable, so anything put here after class initialization changes lookups for
     * every caller.
     */
    public static final HashMap converters = new HashMap<>();

    static {
        HashMap fromRgb = new HashMap();
        fromRgb.put(ColorFormat.RGB, new IdentityTransform());
        fromRgb.put(ColorFormat.YUV420, new ChromaShiftConverter());
        fromRgb.put(ColorFormat.YUV420J, new RgbToYuv420J());
        fromRgb.put(ColorFormat.YUV422, new ChromaScaleConverter(0));
        fromRgb.put(ColorFormat.YUV422_10, new ChromaScaleConverter(2));
        converters.put(ColorFormat.RGB, fromRgb);

        HashMap fromYuv420 = new HashMap();
        fromYuv420.put(ColorFormat.YUV420, new IdentityTransform());
        fromYuv420.put(ColorFormat.RGB, new ConverterYuv420ToRgb());
        // jcodec scalers are stored wrapped in TransformAdapter rather than directly; their second
        // argument follows the same 0 versus 2 pattern as the local converters.
        fromYuv420.put(ColorFormat.YUV422, new TransformAdapter(new org.jcodec.scale.Yuv420pToYuv422p(0, 0)));
        fromYuv420.put(ColorFormat.YUV422_10, new TransformAdapter(new org.jcodec.scale.Yuv420pToYuv422p(0, 2)));
        converters.put(ColorFormat.YUV420, fromYuv420);

        HashMap fromYuv422 = new HashMap();
        fromYuv422.put(ColorFormat.YUV422, new IdentityTransform());
        fromYuv422.put(ColorFormat.RGB, new Yuv422Converter(0));
        fromYuv422.put(ColorFormat.YUV420, new PlaneShiftFilter(0));
        fromYuv422.put(ColorFormat.YUV420J, new Yuv420Converter(0));
        converters.put(ColorFormat.YUV422, fromYuv422);

        HashMap fromYuv422_10 = new HashMap();
        fromYuv422_10.put(ColorFormat.YUV422_10, new IdentityTransform());
        // The 10-bit source maps pass 2 where the 8-bit ones pass 0; in Yuv422Converter that value
        // right-shifts every sample, so a 10-bit 1020 becomes 255.
        fromYuv422_10.put(ColorFormat.RGB, new Yuv422Converter(2));
        fromYuv422_10.put(ColorFormat.YUV420, new PlaneShiftFilter(2));
        fromYuv422_10.put(ColorFormat.YUV420J, new Yuv420Converter(2));
        converters.put(ColorFormat.YUV422_10, fromYuv422_10);

        HashMap fromYuv444 = new HashMap();
        fromYuv444.put(ColorFormat.YUV444, new IdentityTransform());
        fromYuv444.put(ColorFormat.RGB, new YuvToRgbFilter(0));
        fromYuv444.put(ColorFormat.YUV420, new TransformAdapter(new org.jcodec.scale.Yuv444pToYuv420p(0, 0)));
        converters.put(ColorFormat.YUV444, fromYuv444);

        HashMap fromYuv444_10 = new HashMap();
        fromYuv444_10.put(ColorFormat.YUV444_10, new IdentityTransform());
        fromYuv444_10.put(ColorFormat.RGB, new YuvToRgbFilter(2));
        fromYuv444_10.put(ColorFormat.YUV420, new TransformAdapter(new org.jcodec.scale.Yuv444pToYuv420p(0, 2)));
        converters.put(ColorFormat.YUV444_10, fromYuv444_10);

        HashMap fromYuv420J = new HashMap();
        fromYuv420J.put(ColorFormat.YUV420J, new IdentityTransform());
        fromYuv420J.put(ColorFormat.RGB, new YuvRgbConverter());
        fromYuv420J.put(ColorFormat.YUV420, new ConverterYuv420JToYuv420());
        converters.put(ColorFormat.YUV420J, fromYuv420J);

        HashMap fromYuv422J = new HashMap();
        fromYuv422J.put(ColorFormat.YUV422J, new IdentityTransform());
        fromYuv422J.put(ColorFormat.RGB, new TransformAdapter(new org.jcodec.scale.Yuv422jToRgb()));
        fromYuv422J.put(ColorFormat.YUV420, new TransformAdapter(new org.jcodec.scale.Yuv422jToYuv420p()));
        // YUV422J reaches YUV420J through the same PlaneShiftFilter(0) that YUV422 uses to reach
        // YUV420.
        fromYuv422J.put(ColorFormat.YUV420J, new PlaneShiftFilter(0));
        converters.put(ColorFormat.YUV422J, fromYuv422J);

        HashMap fromYuv444J = new HashMap();
        fromYuv444J.put(ColorFormat.YUV444J, new IdentityTransform());
        fromYuv444J.put(ColorFormat.RGB, new PlanarToPackedFilter());
        fromYuv444J.put(ColorFormat.YUV420, new Yuv444jToYuv420());
        fromYuv444J.put(ColorFormat.YUV420J, new TransformAdapter(new org.jcodec.scale.Yuv444pToYuv420p(0, 0)));
        converters.put(ColorFormat.YUV444J, fromYuv444J);
    }
}
