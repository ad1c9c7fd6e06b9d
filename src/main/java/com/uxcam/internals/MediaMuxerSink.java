/*
 * Writes one encoded track into an MP4 file through Android's MediaMuxer, with all state guarded
 * by a single lock. Calls must run startMuxer, then writeSample any number of times, then
 * stopMuxer, and finally close; writing before start throws, and so does a second start. stopMuxer
 * and close each tolerate repeats, and close stops the muxer itself if stopMuxer was never called,
 * then releases it and drops the reference.
 */
package com.uxcam.internals;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public  final class MediaMuxerSink implements VideoSink {
    public final File file;
    public final Object lock = new Object();

    public MediaMuxer muxer;
    /**
     * Stays -1 until startMuxer adds the single track; only that index is written.
     */
    public int trackIndex = -1;
    public boolean started = false;
    public boolean stopped = false;

    public MediaMuxerSink(File file) throws IOException {
        this.file = file;

        // Ensure parent directory exists
        File parentDir = file.getParentFile();
        // Missing parent folders are created first because MediaMuxer opens the output path in its
        // constructor.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        this.muxer = new MediaMuxer(file.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public void startMuxer(MediaFormat format) {
        synchronized (lock) {
            // MediaMuxer accepts tracks only before start, so a second format is rejected.
            if (started) {
                throw new IllegalStateException("Output format changed after muxer already started");
            }
            // After close the muxer is null, so a late format is logged and dropped.
            if (muxer == null) {
                Verbose.debugW("Muxer is null during format change, skipping", Verbose.LogTag.SCREEN_RECORDING);
                return;
            }
            trackIndex = muxer.addTrack(format);
            muxer.start();
            started = true;
        }
    }

    @Override
    public void writeSample(int flags, long timeUs, ByteBuffer buffer) {
        synchronized (lock) {
            if (!started) {
                throw new IllegalStateException("Cannot write sample before muxer is started");
            }
            if (muxer == null) {
                Verbose.debugW("Muxer is null, discarding sample", Verbose.LogTag.SCREEN_RECORDING);
                return;
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Offset and size come from the buffer's position and remaining bytes, so callers must
            // set position and limit around the sample first.
            bufferInfo.offset = buffer.position();
            bufferInfo.size = buffer.remaining();
            bufferInfo.presentationTimeUs = timeUs;
            bufferInfo.flags = flags;
            muxer.writeSampleData(trackIndex, buffer, bufferInfo);
        }
    }

    @Override
    public void stopMuxer() {
        synchronized (lock) {
            if (stopped) return;
            // If stop throws, started is still cleared but stopped stays false, so a later close
            // skips stopping and only releases.
            if (muxer != null && started) {
                try {
                    muxer.stop();
                } finally {
                    started = false;
                }
            }
            stopped = true;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (muxer != null) {
                // Stop failures here are logged rather than thrown so release still runs.
                if (started && !stopped) {
                    try {
                        muxer.stop();
                    } catch (Exception e) {
                        Verbose.debugW("Failed to stop muxer during close: " + e.getMessage(),
                                Verbose.LogTag.SCREEN_RECORDING);
                    } finally {
                        started = false;
                    }
                }
                try {
                    muxer.release();
                } catch (Exception e) {
                    Verbose.debugW("Failed to release muxer: " + e.getMessage(),
                            Verbose.LogTag.SCREEN_RECORDING);
                }
                // Clearing the reference makes any further close a no-op.
                muxer = null;
            }
        }
    }

    @Override
    public File getFile() {
        return file;
    }
}
