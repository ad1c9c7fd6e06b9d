package com.uxcam.internals;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/**
 * The software encoder's MP4 path when crash-safe video is off: each bitmap is encoded as the
 * crash-safe path encodes it ({@link ScreenVideoEncoder#encodeBitmap}) into a raw file beside the
 * output, and finish remuxes it into the MP4 output file.
 */
public final class RawEncoder {
    public final File outputFile;
    public final File rawFile;
    public final int timeoutMs;
    public final int fps;
    public ScreenVideoEncoder encoder;

    public RawEncoder(File outputFile, int timeoutMs, int fps) {
        this.outputFile = outputFile;
        this.rawFile = CrashSafeFileWrapper.resolveRawOutput(outputFile);
        this.timeoutMs = timeoutMs;
        this.fps = fps;
    }

    public void encode(Bitmap bitmap, long timestampMillis) throws IOException {
        if (encoder == null) {
            // Sized by the first frame; later frames are expected to have the same size.
            VideoConfigBuilder builder = new VideoConfigBuilder();
            builder.width = bitmap.getWidth();
            builder.height = bitmap.getHeight();
            builder.frameRate = fps;
            builder.outputFile = outputFile;
            // Only encodeBitmap runs on this encoder, so it needs no frame source or stats.
            encoder = new ScreenVideoEncoder(new VideoConfig(builder), null, null);
            encoder.initCrashSafe();
        }
        encoder.encodeBitmap(bitmap, timestampMillis);
    }

    public void finish() throws IOException {
        if (encoder == null) {
            return;
        }
        encoder.sink.stopMuxer();
        try {
            if (Remuxer.remux(rawFile, outputFile) == null) {
                throw new IOException("No video samples to write to " + outputFile.getName());
            }
        } finally {
            rawFile.delete();
        }
    }
}
