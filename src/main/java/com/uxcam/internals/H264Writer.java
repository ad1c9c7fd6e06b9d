/*
 * Writes encoded H.264 output into one file through an AvcFileWriter. startMuxer writes a header
 * once, from the width, height, frame rate and the format's csd-0 and csd-1 data. writeSample then
 * appends one record per sample, and stopMuxer appends a footer with the sample count and last
 * timestamp, syncs the file and closes it. Calls must come in that order, because samples that
 * arrive before the header are dropped. Every write locks on the AvcFileWriter, so the methods can
 * run on different threads without interleaving bytes.
 */
package com.uxcam.internals;

import android.media.MediaFormat;

import com.uxcam.ErrorFormatter;
import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class H264Writer implements VideoSink {
    public final File file;
    public boolean finished = false;
    public final AvcFileWriter output;

    /**
     * Creates missing parent directories first; the result of mkdirs is not checked.
     */
    public H264Writer(File file, int width, int height, int frameRate) throws IOException {
        this.file = file;
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        this.output = new AvcFileWriter(file, width, height, frameRate);
    }

    @Override // com.uxcam.internals.VideoSink
    public final void startMuxer(MediaFormat mediaFormat) throws IOException {
        // getByteBuffer gives null for an absent key, and the header then records that entry with
        // length 0.
        ByteBuffer csd0Buffer = mediaFormat.getByteBuffer("csd-0");
        ByteBuffer csd1Buffer = mediaFormat.getByteBuffer("csd-1");
        byte[] csd0 = new byte[0];
        if (csd0Buffer != null) {
            // Reading from a duplicate leaves the MediaFormat's own buffer position untouched.
            ByteBuffer csd0Copy = csd0Buffer.duplicate();
            csd0 = new byte[csd0Copy.remaining()];
            csd0Copy.get(csd0);
        }
        byte[] csd1 = new byte[0];
        if (csd1Buffer != null) {
            ByteBuffer csd1Copy = csd1Buffer.duplicate();
            csd1 = new byte[csd1Copy.remaining()];
            csd1Copy.get(csd1);
        }
        AvcFileWriter avcFileWriter = this.output;
        synchronized (avcFileWriter) {
            // headerWritten turns repeated startMuxer calls into no-ops, so codec data from a
            // later format is ignored.
            if (!avcFileWriter.headerWritten) {
                avcFileWriter.stream.write(AvcFileWriter.HEADER_BYTES);
                avcFileWriter.stream.writeShort(1);
                avcFileWriter.stream.writeInt(avcFileWriter.width);
                avcFileWriter.stream.writeInt(avcFileWriter.height);
                avcFileWriter.stream.writeInt(avcFileWriter.frameRate);
                avcFileWriter.stream.writeInt(1000000);
                avcFileWriter.stream.writeInt(csd0.length);
                avcFileWriter.stream.write(csd0);
                avcFileWriter.stream.writeInt(csd1.length);
                avcFileWriter.stream.write(csd1);
                avcFileWriter.headerWritten = true;
            }
        }
    }

    @Override // com.uxcam.internals.VideoSink
    public final void stopMuxer() throws IOException {
        // finished is set only after the block below completes without throwing.
        if (this.finished) {
            return;
        }
        AvcFileWriter avcFileWriter = this.output;
        synchronized (avcFileWriter) {
            if (!avcFileWriter.closed) {
                // A file whose header was never written gets no footer, only the close.
                if (avcFileWriter.headerWritten) {
                    avcFileWriter.stream.writeInt(avcFileWriter.sampleCount);
                    avcFileWriter.stream.writeLong(avcFileWriter.lastPresentationTimeUs);
                    avcFileWriter.stream.write(AvcFileWriter.FOOTER_BYTES);
                }
                avcFileWriter.closed = true;
                avcFileWriter.sampleBuffer = null;
                // Syncing the descriptor before close forces the written bytes out to storage.
                avcFileWriter.stream.getFD().sync();
                avcFileWriter.stream.close();
            }
        }
        this.finished = true;
    }

    @Override // com.uxcam.internals.VideoSink
    public final void close() {
        // Skipped once stopMuxer has run. Failures are logged, never thrown.
        if (this.finished) {
            return;
        }
        try {
            this.output.close();
        } catch (Exception e) {
            Verbose.debugW(ErrorFormatter.format(e, new StringBuilder("Failed to close H264 writer: ")), Verbose.LogTag.SCREEN_RECORDING);
        }
    }

    @Override // com.uxcam.internals.VideoSink
    public final void writeSample(int flags, long presentationTimeUs, ByteBuffer byteBuffer) throws IOException {
        AvcFileWriter avcFileWriter = this.output;
        synchronized (avcFileWriter) {
            if (!avcFileWriter.headerWritten) {
                // Samples that arrive before startMuxer are discarded with a warning, not kept for
                // later.
                Verbose.debugW("H264 header not written yet, skipping sample", Verbose.LogTag.SCREEN_RECORDING);
            } else if (byteBuffer.hasRemaining()) {
                int remaining = byteBuffer.remaining();
                byte[] sampleBuffer = avcFileWriter.sampleBuffer;
                if (sampleBuffer == null || sampleBuffer.length < remaining) {
                    // Grows the reused buffer to the next power of two at or above the sample
                    // size, with a floor of 65536. For example, 100000 bytes gives
                    // highestOneBit(99999) = 65536, shifted to 131072, while 1000 bytes stays at
                    // 65536. The buffer only grows.
                    int max = Math.max(65536, Integer.highestOneBit(remaining - 1) << 1);
                    avcFileWriter.sampleBuffer = new byte[max];
                }
                // slice() copies the bytes without moving the caller's buffer position.
                byteBuffer.slice().get(avcFileWriter.sampleBuffer, 0, remaining);
                // Each record is the timestamp (long), flags (int) and length (int), followed by
                // the bytes.
                avcFileWriter.stream.writeLong(presentationTimeUs);
                avcFileWriter.stream.writeInt(flags);
                avcFileWriter.stream.writeInt(remaining);
                avcFileWriter.stream.write(avcFileWriter.sampleBuffer, 0, remaining);
                // stopMuxer reads this count and timestamp back for the footer.
                avcFileWriter.sampleCount++;
                avcFileWriter.lastPresentationTimeUs = presentationTimeUs;
            }
        }
    }

    @Override // com.uxcam.internals.VideoSink
    public final File getFile() {
        return this.file;
    }
}
