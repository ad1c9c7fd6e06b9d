package com.uxcam.internals;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The open file of an {@link H264Writer}. Writes go straight to the file, unbuffered, so what a
 * killed process wrote stays readable by {@link Remuxer}. Layout: HEADER_BYTES, version, width,
 * height, frame rate, timescale, csd-0 and csd-1 (each length-prefixed), then records of
 * (long pts, int flags, int length, bytes), and on a clean finish the sample count, the last pts
 * and FOOTER_BYTES.
 */
public final class AvcFileWriter {
    public static final byte[] HEADER_BYTES = "H264RAW1".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] FOOTER_BYTES = "H264END1".getBytes(StandardCharsets.US_ASCII);

    public final RandomAccessFile stream;
    public final int width;
    public final int height;
    public final int frameRate;
    public boolean headerWritten = false;
    public boolean closed = false;
    public int sampleCount = 0;
    public long lastPresentationTimeUs = 0;
    public byte[] sampleBuffer;

    public AvcFileWriter(File file, int width, int height, int frameRate) throws IOException {
        this.stream = new RandomAccessFile(file, "rw");
        // A file left from an earlier recording under the same name is replaced.
        this.stream.setLength(0);
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    /**
     * Closes the file without a footer, as a crash would leave it.
     */
    public synchronized void close() throws IOException {
        if (!closed) {
            closed = true;
            sampleBuffer = null;
            stream.close();
        }
    }
}
