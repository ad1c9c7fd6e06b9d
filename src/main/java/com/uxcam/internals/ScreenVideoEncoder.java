package com.uxcam.internals;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import com.uxcam.ErrorFormatter;
import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JCodec-based screen recording video encoder.
 *
 * When the {@code crash_safe_video} feature flag is on, each bitmap is converted,
 * encoded to H.264 and written to a {@link VideoSink}; otherwise frames are handed
 * to a {@link RawEncoder}.
 *
 * This encoder processes {@link FramePacket}s and returns every packet to the
 * {@link FrameProducer} once it has been handled.
 */
public final class ScreenVideoEncoder implements VideoEncoder {

    public final VideoConfig config;
    public final FrameProducer frameReleaser;
    public final EncodingTelemetry stats;

    // Set only when crash-safe video is enabled
    public VideoSink sink;
    public SoftwareH264Encoder h264Encoder;
    public PairChangeListener frameConverter;

    public ByteBuffer outputBuffer;
    public YuvFrame picture;

    public final AtomicBoolean released = new AtomicBoolean(false);
    public final AtomicInteger frameCount = new AtomicInteger(0);
    public final AtomicBoolean running = new AtomicBoolean(false);

    // Whether the output format has already been sent to the sink
    public boolean formatSent = false;

    // Reusable collections for NAL extraction (avoid per-frame allocation)
    public final ArrayList<ByteBuffer> spsBuffers = new ArrayList<>();
    public final ArrayList<ByteBuffer> ppsBuffers = new ArrayList<>();

    // Used when crash-safe video is disabled
    public RawEncoder rawEncoder;

    public RecordingListener listener;

    public ScreenVideoEncoder(
            VideoConfig config,
            FrameProducer frameReleaser,
            EncodingTelemetry stats) {

        this.config = config;
        this.frameReleaser = frameReleaser;
        this.stats = stats;
    }

    @Override
    public void start() {
        prepare();
    }

    @Override
    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    /**
     * A packet always goes back to the frame source, whether it is rejected here, skipped, encoded
     * or fails. Encode errors are logged and sent as telemetry, never thrown, so capture keeps
     * going.
     */
    @Override
    public void encodeFrame(FramePacket packet) {
        if (!running.get() || released.get()) {
            frameReleaser.push(packet);
            return;
        }

        try {
            if (packet.bitmap != null && !packet.bitmap.isRecycled()) {
                // An index is used up only by a live bitmap, so null or recycled bitmaps leave no
                // gaps in the fallback timing.
                int index = frameCount.getAndIncrement();
                encodeFrameAt(packet, index);
            }
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            Verbose.debugE("Failed to encode frame: " + msg, Verbose.LogTag.SCREEN_RECORDING);
            TelemetryEventBuilder telemetry = new TelemetryEventBuilder().event("JCodecEncoder::encodeFrame()");
            telemetry.property("reason", e.getMessage());
            telemetry.send(2);
        } finally {
            frameReleaser.push(packet);
        }
    }

    @Override
    public void finish() {
        // The compare-and-set makes finishing run once per start. A repeated call, or a call
        // before start, does nothing.
        if (!running.compareAndSet(true, false)) {
            return;
        }

        try {
            if (sink != null) {
                // If no frames were encoded, write a blank frame so the file has valid content
                if (frameCount.get() == 0) {
                    encodeBlankFrame();
                }
                sink.stopMuxer();
            } else if (rawEncoder != null) {
                if (frameCount.get() == 0) {
                    // Each side is at least 2 pixels, so a zero or 1-pixel config still gives a
                    // bitmap. Bitmap.createBitmap rejects sizes of 0.
                    Bitmap blank = Bitmap.createBitmap(
                            Math.max(2, config.width), Math.max(2, config.height),
                            Bitmap.Config.ARGB_8888);
                    rawEncoder.encode(blank, 0);
                    blank.recycle();
                }
                rawEncoder.finish();
            }

            File outputFile = sink != null ? sink.getFile() : config.outputFile;
            // A missing file gives -1, so both a missing file and an empty one fail the check
            // below.
            long fileSize = outputFile.exists() ? outputFile.length() : -1;

            Verbose.debugD("JCodec encoding finished - frames=" + frameCount.get()
                    + ", fileSize=" + fileSize
                    + " bytes, file=" + outputFile.getAbsolutePath(), Verbose.LogTag.SCREEN_RECORDING);

            // A missing or empty file is reported through onError. onFinished is then skipped.
            if (fileSize <= 0) {
                String errorMsg = String.format(
                        "Video file is %d bytes after encoding %d frames (expected > 0). File: %s",
                        fileSize, frameCount.get(), outputFile.getAbsolutePath());
                Verbose.debugE(errorMsg, Verbose.LogTag.SCREEN_RECORDING);
                HashMap<String, String> details = new HashMap<>();
                details.put("reason", "Video file has 0 bytes despite encoding frames");
                details.put("frame_count", String.valueOf(frameCount.get()));
                details.put("file_size", String.valueOf(fileSize));
                details.put("file_path", outputFile.getAbsolutePath());
                TelemetryLogger.logEvent("[ #event# ]"
                        .replace("#event#", "JCodecEncoder::finishEncoding()"), details);
                if (listener != null) {
                    listener.onEncodingFailed(new EncoderException(errorMsg));
                }
                return;
            }

            if (listener != null) {
                listener.onEncodingComplete(outputFile);
            }

        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            Verbose.debugE("Failed to finish encoding: " + msg, Verbose.LogTag.SCREEN_RECORDING);

            if (listener != null) {
                listener.onEncodingFailed(e);
            }

            TelemetryEventBuilder telemetry = new TelemetryEventBuilder().event("JCodecEncoder::finishEncoding()");
            telemetry.property("reason", e.getMessage());
            telemetry.send(2);
        } finally {
            try {
                if (sink != null) {
                    sink.close();
                    // The sink is cleared after closing, so a later finish never closes it twice.
                    sink = null;
                }
            } catch (Exception closeEx) {
                Verbose.debugW(ErrorFormatter.format(closeEx, new StringBuilder("Failed to close video sink: ")), Verbose.LogTag.SCREEN_RECORDING);
            }
        }
    }

    @Override
    public void release() {
        // Released is set before finishing, so encodeFrame rejects new frames while the file is
        // finalized. Flushing runs after finishing, so no packet is flushed while it is still
        // being encoded.
        if (released.compareAndSet(false, true)) {
            finish();
            frameReleaser.flush();
        }
    }

    @Override
    public void prepare() {
        // A released encoder cannot be restarted. A repeated start while running is a no-op.
        if (released.get()) {
            throw new IllegalStateException("Encoder has been released");
        }

        if (!running.compareAndSet(false, true)) {
            return;
        }

        try {
            initEncoder();
        } catch (Exception e) {
            Verbose.debugE(e.getMessage() != null ? e.getMessage() : e.toString(), Verbose.LogTag.SCREEN_RECORDING);

            if (listener != null) {
                listener.onEncodingFailed(e);
            }
        }
    }

    public void initEncoder() throws IOException {
        final int timeoutMs = config.timeoutMillis;
        // This is timeoutMillis divided by frameRate, rounded, and at least 1. For example, 1000 /
        // 10 gives 100.
        final int TARGET_FPS = Math.max(1, Math.round((float) timeoutMs / config.frameRate));

        boolean useCrashSafe = FeatureFlags.isEnabled("crash_safe_video");

        if (useCrashSafe) {
            initCrashSafe();
        } else {
            // Only one of sink and rawEncoder is set, and the other paths branch on which one is
            // non-null.
            rawEncoder = new RawEncoder(config.outputFile, timeoutMs, TARGET_FPS);
        }
    }

    /** The raw H.264 sink, colour conversion and output buffer that encodeBitmap writes through. */
    public void initCrashSafe() throws IOException {
        sink = VideoSinkFactory.create(config, true);

        // Set up color conversion
        h264Encoder = new SoftwareH264Encoder();
        ColorFormat targetFormat = ColorFormat.YUV420J;
        ColorFormat sourceFormat = ColorFormat.RGB;

        // Look up the RGB -> YUV420J converter in the registry
        Map<ColorFormat, PairChangeListener> converters =
                (Map<ColorFormat, PairChangeListener>) ConverterRegistry.converters.get(sourceFormat);
        // If the registry has no RGB to YUV420J pair, this stays null and encodeBitmap writes
        // nothing.
        frameConverter = converters == null ? null : converters.get(targetFormat);

        // Allocate a 4 MB output buffer
        outputBuffer = ByteBuffer.allocate(4 * 1024 * 1024);
    }

    /**
     * Writes a blank frame so the output is not empty when no frames were encoded.
     */
    public void encodeBlankFrame() throws IOException {
        int w = Math.max(2, config.width);
        int h = Math.max(2, config.height);
        Bitmap blank = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try {
            encodeBitmap(blank, 0);
            // The count is set to 1 so the finish log and error details report the frame that was
            // written.
            frameCount.set(1);
        } finally {
            blank.recycle();
        }
    }

    public void encodeFrameAt(FramePacket packet, int index) throws IOException {
        long start = System.currentTimeMillis();

        Bitmap bitmap = packet.bitmap;

        // Use the real capture timestamp from FramePacket for correct playback duration.
        // Fall back to frame-index-based timing if captureTimeRelativeMs is not set.
        long timestampMillis;
        // A capture time of 0 counts as unset and falls back to index timing.
        if (packet.captureTimeRelativeMs > 0) {
            timestampMillis = packet.captureTimeRelativeMs;
        } else {
            int frameIntervalMs = Math.max(1, Math.round((float) config.timeoutMillis / config.frameRate));
            // The cast to long keeps large indexes from overflowing int. For example, an interval
            // of 100 ms at index 5 gives 500 ms.
            timestampMillis = index * (long) frameIntervalMs;
        }

        if (sink != null) {
            encodeBitmap(bitmap, timestampMillis);
        } else if (rawEncoder != null) {
            rawEncoder.encode(bitmap, timestampMillis);
        }

        long elapsed = System.currentTimeMillis() - start;
        // Stats are updated only when encoding did not throw.
        if (stats != null) {
            stats.frameCount.incrementAndGet();
            stats.totalEncodeTime.addAndGet(elapsed);
        }
    }

    /**
     * Encode a bitmap frame and write it to the {@link VideoSink}.
     *
     * @param bitmap            Frame bitmap
     * @param timestampMillis   Timestamp in milliseconds
     */
    public void encodeBitmap(Bitmap bitmap, long timestampMillis) throws IOException {
        // On the raw-encoder path these fields stay null, so this returns without writing.
        if (sink == null || h264Encoder == null || frameConverter == null || outputBuffer == null) {
            return;
        }

        // Convert Bitmap -> YUV420J
        YuvFrame yuvFrame = BitmapConverter.fromBitmap(bitmap);

        // Allocate the target frame once and reuse it
        if (picture == null) {
            // The picture is sized from the first frame and reused, so later frames are expected
            // to have the same dimensions.
            picture = YuvFrame.create(yuvFrame.width, yuvFrame.height, ColorFormat.YUV420J);
        }

        // Perform color conversion
        frameConverter.onPairChanged(yuvFrame, picture);

        // Clear output buffer
        outputBuffer.clear();

        // Encode to H.264
        ByteBuffer encoded = h264Encoder.convert(picture, outputBuffer);

        // Parse SPS/PPS from encoded output
        spsBuffers.clear();
        ppsBuffers.clear();
        NalUnitParser.extractParameterSets(encoded, spsBuffers, ppsBuffers);

        // Convert Annex B (00 00 00 01) to AVC format (4-byte length prefix)
        ByteBuffer avccData = encoded.duplicate();
        ByteBuffer dst = encoded.duplicate();
        // Each NAL's 4-byte length is written in place over the 4 bytes before it. So dstPos
        // advances by 4 plus the NAL size, which assumes 4-byte start codes.
        int dstPos = dst.position();

        ByteBuffer nal;
        while ((nal = NalUnitParser.nextNal(avccData)) != null) {
            dst.position(dstPos);
            dst.putInt(nal.remaining());
            dstPos += 4 + nal.remaining();
        }

        if (!formatSent) {
            // The format is sent once, from the first frame's SPS and PPS. If either is missing,
            // an empty csd buffer is sent.
            byte[] spsData = spsBuffers.isEmpty() ? new byte[0] : new byte[spsBuffers.get(0).remaining()];
            if (spsData.length > 0) {
                spsBuffers.get(0).duplicate().get(spsData);
            }
            byte[] ppsData = ppsBuffers.isEmpty() ? new byte[0] : new byte[ppsBuffers.get(0).remaining()];
            if (ppsData.length > 0) {
                ppsBuffers.get(0).duplicate().get(ppsData);
            }

            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.width, config.height);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(spsData));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(ppsData));
            sink.startMuxer(format);
            formatSent = true;
        }

        // Write to sink with microsecond timestamp
        long timestampMicros = timestampMillis * 1000L;
        sink.writeSample(1, timestampMicros, encoded);
    }

}
