/*
 * Lists the encoder backends that telemetry reports as selected or fallback.
 */
package com.uxcam.internals;

public enum EncoderBackend {
    MEDIACODEC_SURFACE,

    MEDIACODEC_GL,

    JCODEC
}
