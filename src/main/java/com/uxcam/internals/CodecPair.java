package com.uxcam.internals;

/**
 * Immutable pair; both references are fixed at construction.
 */
public final class CodecPair {
    public final VideoTrackConfig first;
    public final EncoderBackend second;

    public CodecPair(VideoTrackConfig videoTrackConfig, EncoderBackend encoderBackend) {
        this.first = videoTrackConfig;
        this.second = encoderBackend;
    }
}
