package com.uxcam.internals;

/**
 * Reports an encoder that finished without a usable output file.
 */
public final class EncoderException extends Exception {
    public EncoderException(String message) {
        super(message);
    }
}
