/*
 * remux wraps write, turning an IOException into a null result and a deleted target. write checks
 * the magic, finds where the sample data ends, and strips the parameter sets with parameterSet. It
 * then copies each whole sample, up to the first broken one, into an mdat box, converted by
 * toLengthPrefixed, and keeps a long[] record of its file offset, size, microsecond pts and flags.
 * Afterwards it fills in the mdat size and appends the moov that movie builds from those records,
 * so moov follows mdat and its chunk offsets are absolute target positions.
 */
package com.uxcam.internals;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Turns a crash-safe raw H.264 recording (see {@link AvcFileWriter}) into an MP4 file with one
 * avc1 video track, written with the MP4 box writer. A recording cut off by a killed process is
 * read up to its last whole sample.
 */
public final class Remuxer {
    /** MP4 media and movie time units per second: milliseconds. */
    public static final int TIMESCALE = 1000;

    /**
     * Writes target from source and returns it; null when the source is unreadable or holds no
     * codec config or no sample.
     */
    public static File remux(File source, File target) {
        if (source == null || target == null) {
            return null;
        }
        try {
            return write(source, target);
        } catch (IOException e) {
            Verbose.debugE("Remux of " + source.getName() + " failed: " + e.getMessage(), Verbose.LogTag.SCREEN_RECORDING);
            // Removes whatever part of target was already written when the failure struck.
            target.delete();
            return null;
        }
    }

    public static File write(File source, File target) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            byte[] magic = new byte[AvcFileWriter.HEADER_BYTES.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, AvcFileWriter.HEADER_BYTES)) {
                throw new IOException("Not a raw H.264 recording: " + source.getName());
            }
            // After the magic come a short, width, height, frame rate and one more int, then csd0
            // and csd1, each behind an int length.
            in.readShort();
            int width = in.readInt();
            int height = in.readInt();
            int frameRate = in.readInt();
            in.readInt();
            byte[] csd0 = new byte[in.readInt()];
            in.readFully(csd0);
            byte[] csd1 = new byte[in.readInt()];
            in.readFully(csd1);
            long dataStart = in.getFilePointer();

            // A clean finish ends with count, last pts and FOOTER_BYTES; without them the file
            // ends wherever the process stopped.
            long end = in.length();
            // The 12 bytes are the int count and the long last pts before the marker. end moves
            // back only when the marker matches, so a cut-off file keeps its full length.
            int footerSize = 12 + AvcFileWriter.FOOTER_BYTES.length;
            if (end - dataStart >= footerSize) {
                byte[] tail = new byte[AvcFileWriter.FOOTER_BYTES.length];
                in.seek(end - tail.length);
                in.readFully(tail);
                if (Arrays.equals(tail, AvcFileWriter.FOOTER_BYTES)) {
                    end -= footerSize;
                }
            }

            ByteBuffer sps = parameterSet(csd0);
            ByteBuffer pps = parameterSet(csd1);
            // movie reads SPS bytes 0 and 2, the profile and level of an H.264 SPS body, so a
            // shorter SPS or an empty PPS returns null before target is opened.
            if (sps.remaining() < 3 || !pps.hasRemaining()) {
                return null;
            }

            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            List<long[]> samples = new ArrayList<>();
            try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
                out.setLength(0);
                FileTypeBox ftyp = new FileTypeBox("isom", Arrays.asList("isom", "iso2", "avc1", "mp41"));
                out.write(toBytes(ftyp, 64));
                long mdatStart = out.getFilePointer();
                // The mdat size is unknown until the copy ends, so a zero placeholder goes here
                // and is overwritten at mdatStart.
                out.writeInt(0);
                out.write(TextCodec.encode("mdat"));

                in.seek(dataStart);
                // Each sample: file offset, size, presentation time (us), flags.
                while (in.getFilePointer() + 16 <= end) {
                    long pts = in.readLong();
                    int flags = in.readInt();
                    int length = in.readInt();
                    // A negative length, or one running past end, marks a sample cut off
                    // mid-write, and it and anything after it are dropped. With 10 bytes left
                    // after the 16-byte header and length 4000, the loop breaks and the earlier
                    // samples stay.
                    if (length < 0 || in.getFilePointer() + length > end) {
                        break;
                    }
                    byte[] data = new byte[length];
                    in.readFully(data);
                    byte[] sample = toLengthPrefixed(data);
                    // The offset is taken before the write, so it points at this sample's first
                    // byte in target, and the size is that of the converted bytes.
                    samples.add(new long[]{out.getFilePointer(), sample.length, pts, flags});
                    out.write(sample);
                }
                // With no whole sample there is nothing to play, so target is closed and deleted
                // and the caller gets null.
                if (samples.isEmpty()) {
                    out.close();
                    target.delete();
                    return null;
                }
                // Measured from mdatStart, the size includes the 8-byte size and type header, as
                // an MP4 box size must.
                long mdatSize = out.getFilePointer() - mdatStart;
                out.seek(mdatStart);
                out.writeInt((int) mdatSize);
                out.seek(mdatStart + mdatSize);
                // 2048 bytes is the room for the fixed boxes, and 40 per sample is the room for
                // tables that grow with count; stsz and stco alone add 8 bytes per sample.
                out.write(toBytes(movie(samples, width, height, frameRate, sps, pps), 2048 + samples.size() * 40));
            }
            return target;
        }
    }

    /**
     * A parameter set without start code and NAL header byte, the form AvcConfigurationBox
     * writes. MediaCodec's csd buffers carry both; the software encoder's carry neither.
     */
    public static ByteBuffer parameterSet(byte[] csd) {
        ByteBuffer buffer = ByteBuffer.wrap(csd);
        if (startsWithStartCode(csd)) {
            // Only the first unit returned by NalUnitParser.nextNal is kept; a missing or empty
            // unit yields an empty buffer, which write rejects.
            ByteBuffer nal = NalUnitParser.nextNal(buffer);
            if (nal == null || !nal.hasRemaining()) {
                return ByteBuffer.allocate(0);
            }
            // Skips the one-byte NAL header, so an SPS slice starts at its profile byte.
            nal.get();
            return nal.slice();
        }
        return buffer;
    }

    public static boolean startsWithStartCode(byte[] data) {
        // Matches 00 00 01 and 00 00 00 01, but only in arrays of at least 4 bytes.
        return data.length >= 4 && data[0] == 0 && data[1] == 0
                && (data[2] == 1 || (data[2] == 0 && data[3] == 1));
    }

    public static boolean isLengthPrefixed(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Reads 4-byte big-endian lengths and is true only when they tile the array exactly. For
        // 00 00 00 02 AA BB, length 2 uses every byte: true. For 00 00 00 01 65 88 84, length 1
        // skips 65, two bytes remain, and the loop stops: false. An empty array gives true.
        while (buffer.remaining() >= 4) {
            int length = buffer.getInt();
            if (length <= 0 || length > buffer.remaining()) {
                return false;
            }
            buffer.position(buffer.position() + length);
        }
        return !buffer.hasRemaining();
    }

    /**
     * MP4 samples hold NAL units behind 4-byte lengths. Annex B data (start codes, as MediaCodec
     * gives it) is converted; data whose lengths already cover it exactly is kept.
     */
    public static byte[] toLengthPrefixed(byte[] data) {
        if (isLengthPrefixed(data)) {
            return data;
        }
        ByteBuffer in = ByteBuffer.wrap(data);
        // The 64 spare bytes absorb 3-byte start codes growing into 4-byte lengths; anything
        // larger goes through the resize below.
        ByteBuffer out = ByteBuffer.allocate(data.length + 64);
        ByteBuffer nal;
        while ((nal = NalUnitParser.nextNal(in)) != null) {
            if (out.remaining() < nal.remaining() + 4) {
                ByteBuffer grown = ByteBuffer.allocate(out.capacity() * 2 + nal.remaining());
                out.flip();
                grown.put(out);
                out = grown;
            }
            out.putInt(nal.remaining());
            out.put(nal);
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    public static byte[] toBytes(BaseStreamer box, int capacity) {
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        box.write(buffer);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * The moov box: movie header and one video track whose sample table points at the samples
     * in mdat, one sample per chunk.
     */
    public static ContainerBox movie(List<long[]> samples, int width, int height, int frameRate, ByteBuffer sps, ByteBuffer pps) {
        int count = samples.size();
        long firstPts = samples.get(0)[2];
        int[] durations = new int[count];
        List<Integer> syncSamples = new ArrayList<>();
        long duration = 0;
        for (int i = 0; i < count; i++) {
            long start = (samples.get(i)[2] - firstPts) / 1000;
            // Each duration is the gap to the next start in ms, or 1000 / frameRate for the last
            // sample (1000 when frameRate is 0 or less). It is at least 1, so equal or backward
            // pts still step forward. For pts 0, 40000 and 73000 us at 30 fps, the starts are 0,
            // 40 and 73, the durations 40, 33 and 33, and the total 106.
            long next = i + 1 < count ? (samples.get(i + 1)[2] - firstPts) / 1000 : start + TIMESCALE / Math.max(1, frameRate);
            durations[i] = (int) Math.max(1, next - start);
            duration += durations[i];
            // Bit 1 of the stored flags marks a key frame; sync sample numbers count from 1.
            if ((samples.get(i)[3] & 1) != 0) {
                syncSamples.add(i + 1);
            }
        }
        long now = System.currentTimeMillis();

        // The version 0 mvhd body runs: flags word, two times, timescale, duration, rate 1.0 in
        // 16.16, volume 1.0 in 8.8, reserved bytes, matrix, six pre-defined words, and next track
        // ID 2, one past the single track's ID.
        ByteBuffer mvhd = ByteBuffer.allocate(108);
        mvhd.putInt(0);
        mvhd.putInt(Mp4Time.toSeconds(now));
        mvhd.putInt(Mp4Time.toSeconds(now));
        mvhd.putInt(TIMESCALE);
        mvhd.putInt((int) duration);
        mvhd.putInt(0x00010000);
        mvhd.putShort((short) 0x0100);
        mvhd.putShort((short) 0);
        mvhd.putInt(0);
        mvhd.putInt(0);
        putMatrix(mvhd);
        for (int i = 0; i < 6; i++) {
            mvhd.putInt(0);
        }
        mvhd.putInt(2);

        ByteBuffer tkhd = ByteBuffer.allocate(92);
        // Flags 3 mark the track enabled and in the movie; width and height are written in 16.16
        // fixed point.
        tkhd.putInt(3);
        tkhd.putInt(Mp4Time.toSeconds(now));
        tkhd.putInt(Mp4Time.toSeconds(now));
        tkhd.putInt(1);
        tkhd.putInt(0);
        tkhd.putInt((int) duration);
        tkhd.putInt(0);
        tkhd.putInt(0);
        tkhd.putShort((short) 0);
        tkhd.putShort((short) 0);
        tkhd.putShort((short) 0);
        tkhd.putShort((short) 0);
        putMatrix(tkhd);
        tkhd.putInt(width << 16);
        tkhd.putInt(height << 16);

        ByteBuffer hdlr = ByteBuffer.allocate(64);
        hdlr.putInt(0);
        hdlr.putInt(0);
        hdlr.put(TextCodec.encode("vide"));
        hdlr.putInt(0);
        hdlr.putInt(0);
        hdlr.putInt(0);
        hdlr.put(TextCodec.encode("VideoHandler"));
        hdlr.put((byte) 0);

        ByteBuffer vmhd = ByteBuffer.allocate(12);
        vmhd.putInt(1);
        vmhd.putShort((short) 0);
        vmhd.putShort((short) 0);
        vmhd.putShort((short) 0);
        vmhd.putShort((short) 0);

        ByteBuffer url = ByteBuffer.allocate(4);
        // Flag 1 on the url entry says the media is in this same file, so no location string
        // follows.
        url.putInt(1);
        DataReferenceBox dref = new DataReferenceBox();
        dref.children.add(new PayloadBox(new BoxType("url "), flip(url)));
        DataInfoBox dinf = new DataInfoBox();
        dinf.children.add(dref);

        AvcConfigurationBox avcC = new AvcConfigurationBox(sps.get(sps.position()) & 0xff,
                sps.get(sps.position() + 2) & 0xff, Collections.singletonList(sps), Collections.singletonList(pps));
        ByteBuffer avc1 = ByteBuffer.allocate(256 + sps.remaining() + pps.remaining());
        // The visual sample entry holds data reference index 1, width and height, 72 dpi in 16.16,
        // frame count 1, an empty 32-byte compressor name, depth 24 and pre-defined -1, followed
        // by avcC.
        avc1.put(new byte[6]);
        avc1.putShort((short) 1);
        avc1.put(new byte[16]);
        avc1.putShort((short) width);
        avc1.putShort((short) height);
        avc1.putInt(0x00480000);
        avc1.putInt(0x00480000);
        avc1.putInt(0);
        avc1.putShort((short) 1);
        avc1.put(new byte[32]);
        avc1.putShort((short) 0x18);
        avc1.putShort((short) -1);
        avcC.write(avc1);
        ByteBuffer stsd = ByteBuffer.allocate(300 + sps.remaining() + pps.remaining());
        stsd.putInt(0);
        stsd.putInt(1);
        new PayloadBox(new BoxType("avc1"), flip(avc1)).write(stsd);

        List<SampleEntry> timeToSample = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int run = 1;
            // Folds runs of equal durations into (count, delta) entries; durations 40, 33, 33 give
            // (1, 40) and (2, 33), and i skips past each run.
            while (i + run < count && durations[i + run] == durations[i]) {
                run++;
            }
            timeToSample.add(new SampleEntry(run, durations[i]));
            i += run - 1;
        }
        int[] sync = new int[syncSamples.size()];
        for (int i = 0; i < sync.length; i++) {
            sync[i] = syncSamples.get(i);
        }

        ByteBuffer stsc = ByteBuffer.allocate(20);
        // A single entry (first chunk 1, 1 sample, description 1) makes every sample its own
        // chunk, which is why stco lists one offset per sample.
        stsc.putInt(0);
        stsc.putInt(1);
        stsc.putInt(1);
        stsc.putInt(1);
        stsc.putInt(1);
        ByteBuffer stsz = ByteBuffer.allocate(12 + 4 * count);
        // A sample size of 0 means sizes vary, so the per-sample list follows the count.
        stsz.putInt(0);
        stsz.putInt(0);
        stsz.putInt(count);
        ByteBuffer stco = ByteBuffer.allocate(8 + 4 * count);
        stco.putInt(0);
        stco.putInt(count);
        for (long[] sample : samples) {
            stsz.putInt((int) sample[1]);
            stco.putInt((int) sample[0]);
        }

        ContainerBox stbl = new ContainerBox(new BoxType("stbl"));
        stbl.children.add(new PayloadBox(new BoxType("stsd"), flip(stsd)));
        stbl.children.add(new TimeToSampleBox(timeToSample.toArray(new SampleEntry[0])));
        // Without a sync sample table every sample counts as a key frame.
        if (sync.length < count) {
            stbl.children.add(new SyncSampleBox(sync));
        }
        stbl.children.add(new PayloadBox(new BoxType("stsc"), flip(stsc)));
        stbl.children.add(new PayloadBox(new BoxType("stsz"), flip(stsz)));
        stbl.children.add(new PayloadBox(new BoxType("stco"), flip(stco)));

        MediaInformationBox minf = new MediaInformationBox();
        minf.children.add(new PayloadBox(new BoxType("vmhd"), flip(vmhd)));
        minf.children.add(dinf);
        minf.children.add(stbl);

        ContainerBox mdia = new ContainerBox(new BoxType("mdia"));
        mdia.children.add(new MediaHeaderBox(TIMESCALE, duration, now, now));
        mdia.children.add(new PayloadBox(new BoxType("hdlr"), flip(hdlr)));
        mdia.children.add(minf);

        TrackBox trak = new TrackBox();
        trak.children.add(new PayloadBox(new BoxType("tkhd"), flip(tkhd)));
        trak.children.add(mdia);

        ContainerBox moov = new ContainerBox(new BoxType("moov"));
        moov.children.add(new PayloadBox(new BoxType("mvhd"), flip(mvhd)));
        moov.children.add(trak);
        return moov;
    }

    public static ByteBuffer flip(ByteBuffer buffer) {
        buffer.flip();
        return buffer;
    }

    /** The identity transformation matrix of mvhd and tkhd. */
    public static void putMatrix(ByteBuffer buffer) {
        // In this unity matrix, a and d are 1.0 in 16.16 and w is 1.0 in 2.30.
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int value : matrix) {
            buffer.putInt(value);
        }
    }
}
