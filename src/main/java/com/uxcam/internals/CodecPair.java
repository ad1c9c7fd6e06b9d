package com.uxcam.internals;

/**
 * Immutable pair; both references are fixed at construction.
 */
public final class CodecPair {
    public final EncoderSelector first;
    public final EncoderBackend second;

    public CodecPair(EncoderSelector videoTrackConfig, EncoderBackend encoderBackend) {
        this.first = videoTrackConfig;
        this.second = encoderBackend;
    }
}
