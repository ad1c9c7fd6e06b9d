/*
 * Immutable pair of an EncoderSelector and an EncoderBackend, exposed as public final fields.
 */
package com.uxcam.internals;

public final class CodecPair {
    public final EncoderSelector first;
    public final EncoderBackend second;

    public CodecPair(EncoderSelector encoderSelector, EncoderBackend encoderBackend) {
        this.first = encoderSelector;
        this.second = encoderBackend;
    }
}
