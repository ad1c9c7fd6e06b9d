package com.uxcam.internals;

import java.nio.charset.StandardCharsets;

public final class TextCodec {
    /**
     * One byte per character, as MP4 type codes and brands are written.
     */
    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
