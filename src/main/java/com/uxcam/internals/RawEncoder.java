package com.uxcam.internals;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The software encoder's MP4 path when crash-safe video is off: each bitmap is converted to
 * YUV420J and encoded to H.264, the samples go to a raw file beside the output, and finish
 * remuxes them into the MP4 output file.
 */
public final class RawEncoder {
    public final File outputFile;
    public final File rawFile;
    public final int timeoutMs;
    public final int fps;
    public final ColorConverter encoder = new ColorConverter();
    public final PairChangeListener converter = new RgbToYuv420J();
    public final ByteBuffer outputBuffer = ByteBuffer.allocate(4 * 1024 * 1024);
    public final ArrayList<ByteBuffer> spsBuffers = new ArrayList<>();
    public final ArrayList<ByteBuffer> ppsBuffers = new ArrayList<>();
    public H264Writer writer;
    public YuvFrame picture;

    public RawEncoder(File outputFile, int timeoutMs, int fps) {
        this.outputFile = outputFile;
        this.rawFile = CrashSafeFileWrapper.resolveRawOutput(outputFile);
        this.timeoutMs = timeoutMs;
        this.fps = fps;
    }

    public void encode(Bitmap bitmap, long timestampMillis) throws IOException {
        YuvFrame rgb = BitmapConverter.fromBitmap(bitmap);
        if (picture == null) {
            // Sized by the first frame; later frames are expected to have the same size.
            picture = YuvFrame.create(rgb.width & ~1, rgb.height & ~1, ColorFormat.YUV420J);
        }
        converter.onPairChanged(rgb, picture);
        outputBuffer.clear();
        ByteBuffer encoded = encoder.convert(picture, outputBuffer);
        spsBuffers.clear();
        ppsBuffers.clear();
        NalUnitParser.extractParameterSets(encoded, spsBuffers, ppsBuffers);
        if (writer == null) {
            writer = new H264Writer(rawFile, picture.width, picture.height, fps);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, picture.width, picture.height);
            format.setByteBuffer("csd-0", spsBuffers.get(0));
            format.setByteBuffer("csd-1", ppsBuffers.get(0));
            writer.startMuxer(format);
        }
        // Every frame of the software encoder is an IDR frame.
        writer.writeSample(1, timestampMillis * 1000L, encoded);
    }

    public void finish() throws IOException {
        if (writer == null) {
            return;
        }
        writer.stopMuxer();
        try {
            if (Remuxer.remux(rawFile, outputFile) == null) {
                throw new IOException("No video samples to write to " + outputFile.getName());
            }
        } finally {
            rawFile.delete();
        }
    }
}
