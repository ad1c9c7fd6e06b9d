package com.uxcam.internals;

import android.media.MediaFormat;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Abstraction for writing encoded video samples to storage.
 * <p>
 * Decouples video persistence from the encoding pipeline, allowing
 * different sink implementations such as {@link MediaMuxerSink}.
 * <p>
 * Implementations are responsible for:
 * <ul>
 *   <li>Output file handling</li>
 *   <li>Format negotiation ({@link #startMuxer(MediaFormat)})</li>
 * </ul>
 */
public interface VideoSink extends Closeable {

    /**
     * Initialize the sink with negotiated output format.
     * Called after MediaCodec produces its output format (e.g., SPS/PPS).
     *
     * @param format the output MediaFormat from the encoder
     * @throws IOException if the sink cannot accept the format
     */
    void startMuxer(MediaFormat format) throws IOException;

    /**
     * Write an encoded sample to storage.
     *
     * @param flags        buffer info flags (e.g., {@link android.media.MediaCodec#BUFFER_FLAG_KEY_FRAME})
     * @param presentationTimeUs presentation timestamp in microseconds
     * @param buffer       encoded sample data (position/limit set, read-only during call)
     * @throws IOException if the write fails
     */
    void writeSample(int flags, long presentationTimeUs, ByteBuffer buffer)
            throws IOException;

    /**
     * Signal encoding complete; flush and close the output.
     * <p>
     * After this call, no more samples may be written.
     *
     * @throws IOException if finalization fails
     */
    void stopMuxer() throws IOException;

    /**
     * Get the output file reference.
     *
     * @return the file this sink is writing to
     */
    File getFile();
}
