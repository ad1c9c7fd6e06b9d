/*
 * Declares an encoder lifecycle in which pause and flush default to doing nothing, so
 * implementations may leave them out.
 */
package com.uxcam.internals;

public interface VideoEncoder {

    void setListener(RecordingListener listener);

    void prepare();

    void start();

    default void pause() {
    }

    default void flush() {
    }

    void finish();

    void release();

    void encodeFrame(FramePacket framePacket);
}
