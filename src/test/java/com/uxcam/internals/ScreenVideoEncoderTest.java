/*
 * Unit tests on the software H.264 path and on the MP4 boxes it writes, run without a session. The
 * first test replaces the encoder's sink to catch the format and the first sample, then parses
 * csd-0 and csd-1 as SPS and PPS with JCodec. Another lets finish() write a raw .h264 file and
 * hands it to VideoPostProcessor. A third makes a shadow MediaCodec refuse configuration inside
 * PrimaryEncoder.prepare. Two more write single boxes into a buffer and read fixed offsets.
 * crash_safe_video and the codec shadows are static, so they are cleared after each test.
 */
package com.uxcam.internals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class ScreenVideoEncoderTest {
    /**
     * Holds the output and raw files of each test and is deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetFlag() {
        FeatureFlags.flagCache.remove("crash_safe_video");
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void spsAndPpsOfTheEncodedStreamReachCsd0AndCsd1() throws Exception {
        // Tests that build a ScreenVideoEncoder turn crash_safe_video on first, and resetFlag
        // removes it.
        FeatureFlags.flagCache.put("crash_safe_video", true);
        VideoConfigBuilder builder = new VideoConfigBuilder();
        builder.width = 96;
        builder.height = 64;
        builder.frameRate = 10;
        builder.outputFile = new File(folder.getRoot(), "screen.mp4");
        // The same width and height go to the config and to the frame source, and the SPS must
        // report them back.
        ScreenVideoEncoder encoder = new ScreenVideoEncoder(new VideoConfig(builder), new BitmapFrameSource(96, 64), new EncodingTelemetry());
        encoder.start();
        final MediaFormat[] format = new MediaFormat[1];
        final ByteBuffer[] sample = new ByteBuffer[1];
        // The sink is replaced after start(), so the first frame's format and sample land in these
        // arrays instead of a file.
        encoder.sink = new VideoSink() {
            @Override
            public void startMuxer(MediaFormat mediaFormat) {
                format[0] = mediaFormat;
            }

            @Override
            public void writeSample(int flags, long presentationTimeUs, ByteBuffer buffer) {
                // duplicate() gives the copy its own position and limit, so the checks below read
                // the sample from where the encoder handed it over.
                sample[0] = buffer.duplicate();
            }

            @Override
            public void stopMuxer() {
            }

            @Override
            public File getFile() {
                return builder.outputFile;
            }

            @Override
            public void close() {
            }
        };

        Bitmap bitmap = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 140, 220));
        // The black frame is built only for its screen context, which the real frame below reuses.
        FramePacket black = BlackFrameFactory.createBlackFrame(null, null, 0);
        // The first frame encoded is a solid colour, and the checks below expect it as an IDR
        // slice.
        encoder.encodeFrame(new FramePacket(1L, bitmap, 0, 1, 0L, 0L, 100L, black.getScreenContext(), "screen",
                FrameState.CAPTURED, null, null, "test", 0L, null, null));

        assertNotNull(format[0]);
        // Reading a duplicate leaves the format's own buffers unconsumed.
        SeqParameterSet sps = H264Utils.readSPS(format[0].getByteBuffer("csd-0").duplicate());
        PictureParameterSet pps = H264Utils.readPPS(format[0].getByteBuffer("csd-1").duplicate());
        assertEquals(96, H264Utils.getPicSize(sps).getWidth());
        assertEquals(64, H264Utils.getPicSize(sps).getHeight());
        // A PPS names the SPS it belongs to by id, so the two ids must agree.
        assertEquals(sps.seq_parameter_set_id, pps.seq_parameter_set_id);
        // The sample keeps only the slice, behind a 4-byte length (an IDR slice, NAL type 5).
        assertEquals(sample[0].remaining() - 4, sample[0].getInt(sample[0].position()));
        // For example, a 1000-byte sample must start with the length 996. Masking the next byte
        // with 0x1f keeps only its NAL unit type bits.
        assertEquals(5, sample[0].get(sample[0].position() + 4) & 0x1f);
    }

    @Test
    public void withoutAConfigTheRawRecordingIsRemuxedBesideItAndRemoved() {
        FeatureFlags.flagCache.put("crash_safe_video", true);
        ScreenVideoEncoder encoder = new ScreenVideoEncoder(config(), new BitmapFrameSource(96, 64), new EncodingTelemetry());
        encoder.start();
        // With no frame encoded, finishing writes one blank frame into screen.h264.
        encoder.finish();
        File raw = new File(folder.getRoot(), "screen.h264");

        // Both null arguments mean no config, so the remux goes next to the raw file as video.mp4.
        new VideoPostProcessor().process(raw, null, null);

        assertTrue(new File(folder.getRoot(), "video.mp4").length() > 0);
        // Once the mp4 is written, the raw file is removed.
        assertFalse(raw.exists());
    }

    @Test
    public void aCodecRefusingItsConfigurationWithoutAMessageFailsInsidePrepare() {
        // The shadow codec throws an IllegalStateException with no message from onConfigured.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException();
            }
        }));
        // PrimaryEncoder is the MediaCodec path, built here without a session or listener.
        PrimaryEncoder encoder = new PrimaryEncoder(config(), new BitmapFrameSource(96, 64), new EncodingTelemetry());

        // The failure goes to the listener (none here); prepare itself returns.
        encoder.prepare();
        // A null inputSurface shows that prepare() stopped before any surface was made.
        assertNull(encoder.inputSurface);
    }

    @Test
    public void theAvcCBoxWritesTheWholeLengthOfALongPictureParameterSet() {
        ByteBuffer out = ByteBuffer.allocate(256);
        // An empty SPS list and a single 130-byte PPS are passed in.
        new AvcConfigurationBox(66, 30, new ArrayList(), Collections.singletonList(ByteBuffer.allocate(130))).write(out);
        // Size, "avcC", five header bytes, the SPS count and the PPS count come first: 15 bytes.
        assertEquals(131, out.getShort(15));
    }

    @Test
    public void theSampleToChunkTableIsAnStscBox() {
        ByteBuffer out = ByteBuffer.allocate(64);
        // One entry of three ints gives 28 bytes: an 8-byte header, 4 bytes of version and flags,
        // a 4-byte entry count and 12 bytes for the entry.
        new SampleToChunkBox(new TableEntry[]{new TableEntry(1, 1, 1)}).write(out);
        // The box type follows the 4-byte size field.
        assertEquals("stsc", new String(out.array(), 4, 4, StandardCharsets.US_ASCII));
        assertEquals(28, out.getInt(0));
    }

    /**
     * Its output file decides where finish() puts screen.h264 and where the remux writes
     * video.mp4.
     */
    private VideoConfig config() {
        VideoConfigBuilder builder = new VideoConfigBuilder();
        builder.width = 96;
        builder.height = 64;
        builder.frameRate = 10;
        builder.outputFile = new File(folder.getRoot(), "screen.mp4");
        return new VideoConfig(builder);
    }
}
