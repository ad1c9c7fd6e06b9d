package com.uxcam.internals;

import java.util.HashMap;

/**
 * Maps a source color space to a map from target color space to the converter. A pair with no
 * entry yields null from get.
 */
public abstract class ConverterRegistry {
    public static final HashMap converters = new HashMap<>();

    static {
        // Each source space maps to itself through IdentityTransform, so a same-space request
        // still finds a converter.
        HashMap hashMap = new HashMap();
        hashMap.put(ColorFormat.RGB, new IdentityTransform());
        hashMap.put(ColorFormat.YUV420, new ChromaShiftConverter());
        hashMap.put(ColorFormat.YUV420J, new RgbToYuv420J());
        // The int argument is the right shift applied to input samples: 0 for 8-bit planes, 2 for
        // the _10 variants (1023 >> 2 = 255).
        hashMap.put(ColorFormat.YUV422, new ChromaScaleConverter(0));
        hashMap.put(ColorFormat.YUV422_10, new ChromaScaleConverter(2));
        converters.put(ColorFormat.RGB, hashMap);

        HashMap hashMap2 = new HashMap();
        hashMap2.put(ColorFormat.YUV420, new IdentityTransform());
        hashMap2.put(ColorFormat.RGB, new ConverterRgbToYuv420());
        hashMap2.put(ColorFormat.YUV422, new TransformAdapter(new org.jcodec.scale.Yuv420pToYuv422p(0, 0)));
        hashMap2.put(ColorFormat.YUV422_10, new TransformAdapter(new org.jcodec.scale.Yuv420pToYuv422p(0, 2)));
        converters.put(ColorFormat.YUV420, hashMap2);

        HashMap hashMap3 = new HashMap();
        hashMap3.put(ColorFormat.YUV422, new IdentityTransform());
        hashMap3.put(ColorFormat.RGB, new Yuv422Converter(0));
        hashMap3.put(ColorFormat.YUV420, new PlaneShiftFilter(0));
        hashMap3.put(ColorFormat.YUV420J, new Yuv420Converter(0));
        converters.put(ColorFormat.YUV422, hashMap3);

        HashMap hashMap4 = new HashMap();
        hashMap4.put(ColorFormat.YUV422_10, new IdentityTransform());
        hashMap4.put(ColorFormat.RGB, new Yuv422Converter(2));
        hashMap4.put(ColorFormat.YUV420, new PlaneShiftFilter(2));
        hashMap4.put(ColorFormat.YUV420J, new Yuv420Converter(2));
        converters.put(ColorFormat.YUV422_10, hashMap4);

        HashMap hashMap5 = new HashMap();
        hashMap5.put(ColorFormat.YUV444, new IdentityTransform());
        hashMap5.put(ColorFormat.RGB, new YuvToRgbFilter(0));
        hashMap5.put(ColorFormat.YUV420, new TransformAdapter(new org.jcodec.scale.Yuv444pToYuv420p(0, 0)));
        converters.put(ColorFormat.YUV444, hashMap5);

        HashMap hashMap6 = new HashMap();
        hashMap6.put(ColorFormat.YUV444_10, new IdentityTransform());
        hashMap6.put(ColorFormat.RGB, new YuvToRgbFilter(2));
        hashMap6.put(ColorFormat.YUV420, new TransformAdapter(new org.jcodec.scale.Yuv444pToYuv420p(0, 2)));
        converters.put(ColorFormat.YUV444_10, hashMap6);

        HashMap hashMap7 = new HashMap();
        hashMap7.put(ColorFormat.YUV420J, new IdentityTransform());
        hashMap7.put(ColorFormat.RGB, new YuvRgbConverter());
        hashMap7.put(ColorFormat.YUV420, new ConverterYuv420ToYuv420J());
        converters.put(ColorFormat.YUV420J, hashMap7);

        HashMap hashMap8 = new HashMap();
        hashMap8.put(ColorFormat.YUV422J, new IdentityTransform());
        hashMap8.put(ColorFormat.RGB, new TransformAdapter(new org.jcodec.scale.Yuv422jToRgb()));
        hashMap8.put(ColorFormat.YUV420, new TransformAdapter(new org.jcodec.scale.Yuv422jToYuv420p()));
        hashMap8.put(ColorFormat.YUV420J, new PlaneShiftFilter(0));
        converters.put(ColorFormat.YUV422J, hashMap8);

        HashMap hashMap9 = new HashMap();
        hashMap9.put(ColorFormat.YUV444J, new IdentityTransform());
        hashMap9.put(ColorFormat.RGB, new PlanarToPackedFilter());
        hashMap9.put(ColorFormat.YUV420, new Yuv444jToYuv420());
        hashMap9.put(ColorFormat.YUV420J, new TransformAdapter(new org.jcodec.scale.Yuv444pToYuv420p(0, 0)));
        converters.put(ColorFormat.YUV444J, hashMap9);
    }
}
