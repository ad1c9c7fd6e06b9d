package com.uxcam.internals;

import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Video encoder that renders captured frames onto the input surface of
 * Android's MediaCodec hardware encoder and writes the encoded output
 * through a {@link VideoSink}.
 *
 * <pre>{@code
 * VideoEncoder encoder = new PrimaryEncoder(config, frameSource, stats);
 * encoder.setListener(listener);
 * encoder.start();
 * encoder.encodeFrame(framePacket);
 * encoder.finish();
 * }</pre>
 */
public final class PrimaryEncoder implements VideoEncoder {

    public final VideoConfig config;
    public final FrameProducer frameSource;
    /**
     * started is set by prepare and cleared by finish. released is set once by release and
     * never cleared, so a released encoder cannot start again.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean released = new AtomicBoolean(false);
    public final EncodingTelemetry stats;

    public VideoSink videoSink;
    public RecordingListener listener;

    public Surface inputSurface;
    public MediaCodec encoder;

    public MediaCodec.BufferInfo bufferInfo;

    /**
     * Presentation times in microseconds, queued by encodeFrame and taken first-in first-out by
     * drainEncoder, one per non-empty output sample. Every access synchronizes on the deque
     * itself.
     */
    public final ArrayDeque<Long> timestamps = new ArrayDeque<>();
    /**
     * Set once the sink has been started with the codec's output format. A second format change
     * throws.
     */
    public boolean formatChanged = false;

    public PrimaryEncoder(
            VideoConfig config,
            FrameProducer frameSource,
            EncodingTelemetry stats) {

        this.config = config;
        this.frameSource = frameSource;
        this.stats = stats;
    }

    /**
     * Renders one packet and drains whatever output is ready without blocking. Before start or
     * after release, the packet goes straight back to frameSource. Otherwise the finally block
     * returns it, so every path pushes the packet back exactly once.
     */
    @Override
    public void encodeFrame(FramePacket packet) {
        if (!started.get() || released.get()) {
            frameSource.push(packet);
            return;
        }

        long startTime = System.currentTimeMillis();

        try {
            // Single-pass: Use MediaCodec input surface directly
            Surface surface = inputSurface;
            // A null surface means configureEncoder has not run or has failed. The frame is
            // dropped, but the finally block still returns the packet.
            if (surface == null) {
                return;
            }

            // Render frame to MediaCodec's input surface via a hardware Canvas: a codec input
            // surface does not take a software canvas from lockCanvas.
            Canvas canvas = surface.lockHardwareCanvas();
            if (canvas == null) {
                return;
            }

            try {
                // Timestamp: use packet if available; fallback to elapsed time since start; else last-resort monotonic
                long ptsUs;
                // Example: a packet captured 1,500 ms into the session gets 1,500,000 µs. Zero or
                // negative values fall through to the fallbacks.
                long packetTs = packet.captureTimeRelativeMs;
                if (packetTs > 0) {
                    ptsUs = packetTs * 1000L; // packet timestamps are relative to session start
                } else if (com.uxcam.ServiceHandler.startTime > 0) {
                    // startTime is subtracted from elapsedRealtime, so it has to come from that
                    // same clock. Example: start at 2,000 ms and now at 5,000 ms gives 3,000,000
                    // µs.
                    ptsUs = (android.os.SystemClock.elapsedRealtime() - com.uxcam.ServiceHandler.startTime) * 1000L;
                } else {
                    // Last resort (should be rare): raw monotonic time
                    ptsUs = System.nanoTime() / 1000L;
                }
                // Push timestamp for drainEncoder BEFORE unlocking canvas
                synchronized (timestamps) {
                    // Once the canvas is posted, the codec may emit that frame at any moment.
                    // drainEncoder takes one queued time per sample, so the time must be queued
                    // first or the sample may take the wrong entry.
                    timestamps.add(ptsUs);
                }

                // Render frame using shared renderer. The time is queued first, so a canvas that
                // the catch below posts after a render failure still has its own time.
                FrameRenderer.render(packet, canvas, config.width, config.height);

                inputSurface.unlockCanvasAndPost(canvas);
                // A non-final drain returns as soon as no output is ready within one 10 ms wait.
                drainEncoder(false);

                // Record telemetry
                if (stats != null) {
                    long processingTime = System.currentTimeMillis() - startTime;
                    stats.frameCount.incrementAndGet();
                    stats.totalEncodeTime.addAndGet(processingTime);
                }

            } catch (Exception e) {
                // A surface left locked cannot be locked again for the next frame, so the canvas
                // is posted even after a render failure.
                try {
                    inputSurface.unlockCanvasAndPost(canvas);
                } catch (Exception unlockEx) {
                    Verbose.debugW("Failed to unlock canvas after render error",
                            Verbose.LogTag.SCREEN_RECORDING);
                }
                throw e; // Rethrow to the outer handler
            }
        } catch (Exception e) {
            Verbose.debugE(e.getMessage() != null ? e.getMessage() : e.toString(), Verbose.LogTag.SCREEN_RECORDING);
            // Failures are only logged and sent as telemetry. The caller never sees the exception.
            TelemetryEventBuilder event = new TelemetryEventBuilder()
                    .setMethod("MediaCodecSurfaceEncoder::encodeFrame()");
            event.addParam("reason", e.getMessage());
            event.send(2);
        }
        finally {
            // Always hand the packet back to the frame source
            frameSource.push(packet);
        }
    }



    /**
     * Drains encoded frames from MediaCodec and writes them to the sink.
     * Each completed sample is written immediately.
     */
    public void drainEncoder(boolean isFinal) {
        
        // Without a sink there is nowhere to write, so output stays in the codec until a later
        // drain.
        if (videoSink == null) {
            Verbose.debugW("Video sink is null; skipping drainEncoder()", Verbose.LogTag.SCREEN_RECORDING);
            return;
        }

        // A surface-input codec takes end of input through this call, not through a flagged input
        // buffer. Only after it will the codec emit the END_OF_STREAM buffer that ends the loop
        // below.
        if (isFinal && encoder != null) {
            encoder.signalEndOfInputStream();
        }

        while (encoder != null) {
            // Waits up to 10,000 µs (10 ms) for an output buffer.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER){
                // In final mode it keeps polling until END_OF_STREAM arrives, so the final drain
                // blocks until the codec has flushed every frame.
                if (!isFinal) return;
                continue;
            }
            if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                // The sink accepts its format only once, so a second format change is treated as
                // fatal.
                if (formatChanged) {
                    throw new RuntimeException("format changed twice");
                }
                try {
                    MediaFormat newFormat = encoder.getOutputFormat();
                    videoSink.startMuxer(newFormat);
                    formatChanged = true;
                } catch (IOException e) {
                    Verbose.debugE("Failed to write output format to sink", Verbose.LogTag.SCREEN_RECORDING);
                }

            } else if (encoderStatus < 0) {
                // Ignore other status codes
            } else {
                ByteBuffer encoderOutputBuffer = encoder.getOutputBuffer(encoderStatus);
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // Codec-config data is already carried in the output format given to startMuxer,
                // so it is not written as a sample.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    // Set presentation time from timestamp queue
                    // This timestamp was pushed by encodeFrame()
                    long ptsUs;
                    synchronized (timestamps) {
                        // If the queue is empty, the sample gets raw nanoTime-based microseconds
                        // instead of a session-relative time.
                        Long timestamp = timestamps.pollFirst();
                        if(timestamp != null){
                            ptsUs = timestamp;
                        }
                        else{
                            ptsUs = System.nanoTime() / 1000L;
                        }
                    }

                    bufferInfo.presentationTimeUs = ptsUs;

                    // The sink reads from position to limit, so the window is narrowed to exactly
                    // this sample's bytes.
                    encoderOutputBuffer.position(bufferInfo.offset);
                    encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                    try {
                        videoSink.writeSample(bufferInfo.flags, bufferInfo.presentationTimeUs,
                                encoderOutputBuffer);
                    } catch (IOException e) {
                        Verbose.debugW("Failed to write sample to sink: " + e.getMessage(),
                                Verbose.LogTag.SCREEN_RECORDING);
                    }
                }

                // The buffer is returned to the codec even when nothing was written. The codec
                // cannot reuse a buffer that is still held.
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    @Override
    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    @Override
    public void prepare() {
        // Prevent restart after release() - encoder is single-use
        if (released.get()) {
            throw new IllegalStateException("Encoder has been released");
        }

        // Repeated calls are no-ops while started. A configuration error goes to the listener, but
        // started stays true.
        if (started.compareAndSet(false, true)) {
            try {
                configureEncoder();
            } catch (Exception e) {
                Verbose.debugE(e.getMessage() != null ? e.getMessage() : e.toString(), Verbose.LogTag.SCREEN_RECORDING);
                if (listener != null) {
                    listener.onEncodingFailed(e);
                }
            }
        }
    }

    /**
     * Configure MediaCodec and create video sink.
     */
    public void configureEncoder() throws IOException {

        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(
                config.mimeType,
                config.width,
                config.height);

        // Set color format to surface
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Bit rate is in bits per second, frame rate in frames per second, and I-frame interval in
        // seconds.
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameIntervalSec);
        // Set stride and slice height to match our render dimensions
        format.setInteger(MediaFormat.KEY_STRIDE, config.width);
        format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, config.height);
        // MediaCodec requires this order: configure, then createInputSurface, then start.
        encoder = MediaCodec.createEncoderByType(config.mimeType);
        encoder.configure(format, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);

        // Create input surface for rendering
        inputSurface = encoder.createInputSurface();

        encoder.start();

        // Create video sink, passing the "crash_safe_video" flag
        videoSink = VideoSinkFactory.create(config, FeatureFlags.isEnabled("crash_safe_video"));
    }

    @Override
    public void start() {
        prepare();
    }

    @Override
    public void release() {
        // Runs at most once. finish goes first so pending output is drained and the file finalized
        // before the codec is stopped. Each resource is freed in its own try, so one failure does
        // not skip the rest.
        if (released.compareAndSet(false, true)) {
            finish();
            try {
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                    encoder = null;
                }
            } catch (Exception e) {
                Verbose.debugE("Failed to release encoder: " +
                                (e.getMessage() != null ? e.getMessage() : e.toString()),
                        Verbose.LogTag.SCREEN_RECORDING);
            }

            try {
                if (inputSurface != null) {
                    inputSurface.release();
                    inputSurface = null;
                }
            } catch (Exception e) {
                Verbose.debugE("Failed to release surface: " +
                                (e.getMessage() != null ? e.getMessage() : e.toString()),
                        Verbose.LogTag.SCREEN_RECORDING);
            }

            try {
                if (videoSink != null) {
                    videoSink.close();
                    videoSink = null;
                }
            } catch (Exception e) {
                Verbose.debugE("Failed to close video sink: " +
                                (e.getMessage() != null ? e.getMessage() : e.toString()),
                        Verbose.LogTag.SCREEN_RECORDING);
            }

            frameSource.flush();
        }
    }

    @Override
    public void finish() {
        // Acts only while started and clears the flag. A second call, or the call from release, is
        // then a no-op, and encodeFrame hands packets back unrendered.
        if (started.compareAndSet(true, false)) {
            try {
                if (encoder != null) {
                    drainEncoder(true);
                }

                Exception sinkException = null;
                try {
                    if (videoSink != null) {
                        videoSink.stopMuxer();
                    }
                } catch (Exception e) {
                    sinkException = e;
                    Verbose.debugE("Failed to finalize video sink",
                            Verbose.LogTag.SCREEN_RECORDING);
                }

                // Validate file size after stop()
                File outputFile = (videoSink != null) ? videoSink.getFile() : config.outputFile;
                // -1 marks a missing file, so it takes the same failure path as an empty one.
                long fileSize = outputFile.exists() ? outputFile.length() : -1;

                // Log comprehensive diagnostic info
                StringBuilder diagnostics = new StringBuilder();
                diagnostics.append("MediaCodecSurface encoding finished");
                diagnostics.append(" - fileSize=").append(fileSize).append(" bytes");
                diagnostics.append(", file=").append(outputFile.getAbsolutePath());
                diagnostics.append(", sinkException=").append(sinkException != null ? sinkException.getMessage() : "none");

                Verbose.debugD(diagnostics.toString(), Verbose.LogTag.SCREEN_RECORDING);

                // If file is 0 bytes, report as failure instead of success
                if (fileSize <= 0) {
                    String errorMsg = String.format("Video file is %d bytes after encoding (expected > 0). File: %s, SinkException: %s",
                            fileSize, outputFile.getAbsolutePath(), sinkException != null ? sinkException.getMessage() : "none");
                    Verbose.debugE(errorMsg, Verbose.LogTag.SCREEN_RECORDING);

                    // Log telemetry event
                    String event = "[ #event# ]".replace("#event#", "MediaCodecSurfaceEncoder::stop()");
                    java.util.HashMap<String, String> props = new java.util.HashMap<>();
                    props.put("reason", "Video file has 0 bytes after sink finish");
                    props.put("file_size", String.valueOf(fileSize));
                    props.put("file_path", outputFile.getAbsolutePath());
                    props.put("sink_exception", sinkException != null ? sinkException.getMessage() : "none");
                    TelemetryLogger.logEvent(event, props);
                    if (listener != null) {
                        listener.onEncodingFailed(new EncoderException(errorMsg));
                    }
                } else if (sinkException != null) {
                    // File has data but sink reported an error — report as failure
                    Verbose.debugW("Sink had exception but file size is valid (" + fileSize + " bytes), reporting as failed", Verbose.LogTag.SCREEN_RECORDING);
                    if (listener != null) {
                        listener.onEncodingFailed(sinkException);
                    }
                } else {
                    if (listener != null) {
                        listener.onEncodingComplete(outputFile);
                    }
                }

            } catch (Exception e) {
                Verbose.debugE(e.getMessage() != null ? e.getMessage() : e.toString(), Verbose.LogTag.SCREEN_RECORDING);
                if (listener != null) {
                    listener.onEncodingFailed(e);
                }
            }
        }
    }

}
