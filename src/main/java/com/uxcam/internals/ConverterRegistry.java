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
        hashMap.put(ColorSpace.RGB, new IdentityTransform());
        hashMap.put(ColorSpace.YUV420, new RgbToYuv420());
        hashMap.put(ColorSpace.YUV420J, new RgbToYuv420J());
        // The int argument is the right shift applied to input samples: 0 for 8-bit planes, 2 for
        // the _10 variants (1023 >> 2 = 255).
        hashMap.put(ColorSpace.YUV422, new RgbToYuv422(0));
        hashMap.put(ColorSpace.YUV422_10, new RgbToYuv422(2));
        converters.put(ColorSpace.RGB, hashMap);

        HashMap hashMap2 = new HashMap();
        hashMap2.put(ColorSpace.YUV420, new IdentityTransform());
        hashMap2.put(ColorSpace.RGB, new Yuv420ToRgb());
        hashMap2.put(ColorSpace.YUV422, new Yuv420ToYuv422(0));
        hashMap2.put(ColorSpace.YUV422_10, new Yuv420ToYuv422(2));
        converters.put(ColorSpace.YUV420, hashMap2);

        HashMap hashMap3 = new HashMap();
        hashMap3.put(ColorSpace.YUV422, new IdentityTransform());
        hashMap3.put(ColorSpace.RGB, new Yuv422Converter(0));
        hashMap3.put(ColorSpace.YUV420, new Yuv422ToYuv420(0));
        hashMap3.put(ColorSpace.YUV420J, new Yuv420Converter(0));
        converters.put(ColorSpace.YUV422, hashMap3);

        HashMap hashMap4 = new HashMap();
        hashMap4.put(ColorSpace.YUV422_10, new IdentityTransform());
        hashMap4.put(ColorSpace.RGB, new Yuv422Converter(2));
        hashMap4.put(ColorSpace.YUV420, new Yuv422ToYuv420(2));
        hashMap4.put(ColorSpace.YUV420J, new Yuv420Converter(2));
        converters.put(ColorSpace.YUV422_10, hashMap4);

        HashMap hashMap5 = new HashMap();
        hashMap5.put(ColorSpace.YUV444, new IdentityTransform());
        hashMap5.put(ColorSpace.RGB, new Yuv444ToRgb(0));
        hashMap5.put(ColorSpace.YUV420, new Yuv444ToYuv420(0));
        converters.put(ColorSpace.YUV444, hashMap5);

        HashMap hashMap6 = new HashMap();
        hashMap6.put(ColorSpace.YUV444_10, new IdentityTransform());
        hashMap6.put(ColorSpace.RGB, new Yuv444ToRgb(2));
        hashMap6.put(ColorSpace.YUV420, new Yuv444ToYuv420(2));
        converters.put(ColorSpace.YUV444_10, hashMap6);

        HashMap hashMap7 = new HashMap();
        hashMap7.put(ColorSpace.YUV420J, new IdentityTransform());
        hashMap7.put(ColorSpace.RGB, new Yuv420JToRgb());
        hashMap7.put(ColorSpace.YUV420, new Yuv420JToYuv420());
        converters.put(ColorSpace.YUV420J, hashMap7);

        HashMap hashMap8 = new HashMap();
        hashMap8.put(ColorSpace.YUV422J, new IdentityTransform());
        hashMap8.put(ColorSpace.RGB, new Yuv422JToRgb());
        hashMap8.put(ColorSpace.YUV420, new Yuv422JToYuv420());
        hashMap8.put(ColorSpace.YUV420J, new Yuv422ToYuv420(0));
        converters.put(ColorSpace.YUV422J, hashMap8);

        HashMap hashMap9 = new HashMap();
        hashMap9.put(ColorSpace.YUV444J, new IdentityTransform());
        hashMap9.put(ColorSpace.RGB, new Yuv444JToRgb());
        hashMap9.put(ColorSpace.YUV420, new Yuv444JToYuv420());
        hashMap9.put(ColorSpace.YUV420J, new Yuv444ToYuv420(0));
        converters.put(ColorSpace.YUV444J, hashMap9);
    }
}
