package com.uxcam.internals

import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import org.jcodec.common.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemuxerTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aRawRecordingCutOffMidSampleKeepsItsWholeSamples() {
        val raw = File(folder.root, "video.h264")
        val writer = H264Writer(raw, 64, 48, 10)
        val encoder = ColorConverter()
        val picture = YuvFrame.create(64, 48, ColorFormat.YUV420J)
        for (frame in 0 until 3) {
            picture.planes.forEachIndexed { plane, samples -> samples.fill(if (plane == 0) 40 + frame * 60 else 128) }
            val encoded = encoder.convert(picture, ByteBuffer.allocate(1 shl 16))
            val sps = ArrayList<ByteBuffer>()
            val pps = ArrayList<ByteBuffer>()
            NalUnitParser.extractParameterSets(encoded, sps, pps)
            if (frame == 0) {
                writer.startMuxer(MediaFormat().apply {
                    setByteBuffer("csd-0", sps[0])
                    setByteBuffer("csd-1", pps[0])
                })
            }
            // Annex B samples, as MediaCodec gives them.
            writer.writeSample(1, frame * 100_000L, encoded)
        }
        // The process dies while the fourth record is being written: no footer, half a record.
        writer.output.stream.writeLong(300_000L)
        writer.output.stream.writeInt(1)
        writer.output.stream.writeInt(5000)
        writer.output.stream.write(ByteArray(100))
        writer.output.close()

        val mp4 = Remuxer.remux(raw, File(folder.root, "video.mp4"))!!

        val track = MP4Demuxer(NIOUtils.readableFileChannel(mp4)).videoTrack
        assertEquals(3L, track.frameCount)
        assertEquals("avc1", track.fourcc)
    }
}
