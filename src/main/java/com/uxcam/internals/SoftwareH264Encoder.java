package com.uxcam.internals;

import org.jcodec.codecs.h264.H264Encoder;

import java.nio.ByteBuffer;

/**
 * The software H.264 encoder of {@link ScreenVideoEncoder}: encodes one full-range YUV 4:2:0
 * frame into an Annex B access unit (SPS, PPS and an IDR slice, each behind a 4-byte start code)
 * through JCodec's H.264 encoder.
 */
public final class SoftwareH264Encoder {
    public final H264Encoder encoder = new H264Encoder();

    /**
     * Writes into out from its position and returns the encoded bytes as a buffer over out.
     */
    public ByteBuffer convert(YuvFrame frame, ByteBuffer out) {
        return encoder.encodeFrame(TransformAdapter.toPicture(frame), out);
    }
}
