package com.uxcam.internals;

/**
 * Picks the default encoder backend: the MediaCodec surface encoder when the device has a
 * hardware H.264 encoder, otherwise the software (JCodec) encoder.
 */
public final class EncoderSelector {
    public EncoderBackend selectBackend() {
        return HardwareEncoderCheck.hasHardwareEncoder("video/avc") ? EncoderBackend.MEDIACODEC_SURFACE : EncoderBackend.JCODEC;
    }
}
