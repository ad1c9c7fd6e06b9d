package com.uxcam.internals;

public interface VideoEncoder {

    void setListener(RecordingListener listener);

    void start();

    void pause();

    void flush();

    void release();

    void encodeFrame(FramePacket framePacket);
}
