/*
 * Copies as many bytes as both buffers allow from src into dst, advancing only dst; src's position
 * stays unchanged on both paths, e.g. dst remaining 4 and src remaining 10 copies 4 bytes.
 */
package com.uxcam.internals;

import java.nio.ByteBuffer;

public abstract class ByteBufferCopy {
    public static void copy(ByteBuffer dst, ByteBuffer src) {
        byte[] tmp;
        int len;

        if (src.hasArray()) {
            tmp = src.array();
            int offset = src.arrayOffset();
            len = Math.min(dst.remaining(), src.remaining());
            dst.put(tmp, offset + src.position(), len);
            return;
        }
        len = dst.remaining();
        tmp = new byte[Math.min(src.remaining(), len)];
        // Reading through a duplicate leaves src's own position untouched.
        src.duplicate().get(tmp);
        dst.put(tmp);
    }
}
