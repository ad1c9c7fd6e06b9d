/*
 * Runs whole recording sessions and checks the video path. Frames are encoded by the shared
 * ScreenVideoController, and stopping the session through the facade finishes a file in the
 * session folder. With encryption on, that file becomes a zip. A failing MediaCodec gives way to
 * the software encoder, and a raw stream left by a killed session becomes an uploadable zip at the
 * next start. awaitFrames gets the controller once InstanceHolder reports it ready and waits on
 * its frame counter. stopAndAwaitVideo waits on the session recorder's finished flag. The feature
 * flag, the encryption setting and the codec shadows are process-wide, so @After resets them.
 */
package com.uxcam.internals

import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.uxcam.ServiceHandler
import com.uxcam.UXCam
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.datamodel.UXConfig
import java.io.File
import java.util.zip.ZipFile
import org.jcodec.common.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class ScreenVideoControllerTest {

    @Before
    fun freshController() {
        // The controller and its encoder choice are process-wide; release() is the program's reset.
        InstanceHolder.getSharedInstance().release()
    }

    /**
     * Each of these is static state that a test can change, so clearing it keeps the next test's
     * encoder choice and output from depending on test order.
     */
    @After
    fun tearDown() {
        FeatureFlags.flagCache.remove("crash_safe_video")
        DataModelConfig.videoEncryptionEnabled = false
        ShadowMediaCodec.clearCodecs()
        ShadowMediaCodecList.reset()
    }

    @Test
    fun aRunningSessionRecordsTheScreenIntoAnMp4() {
        RecordingSession().use { session ->
            val controller = awaitFrames(session, 3)
            val video = stopAndAwaitVideo(session)

            // Absolute files are compared so that a relative and an absolute path to the same
            // folder still match.
            assertEquals(controller.sessionContext!!.sessionFolder.absoluteFile, video.parentFile.absoluteFile)
            assertEquals("video.mp4", video.name)
            // JCodec parses the finished file. The avc1 fourcc shows an H.264 track, and its frame
            // count must equal the controller's own count, so no encoded frame was lost or added.
            val track = MP4Demuxer(NIOUtils.readableFileChannel(video)).videoTrack
            assertEquals("avc1", track.fourcc)
            assertEquals(controller.telemetry.frameCount.get(), track.frameCount)
        }
    }

    @Test
    fun withVideoEncryptionOnTheOutputIsVideoZipWithItsKeys() {
        // Encryption is switched on through the settings the backend returns, not through the
        // config builder.
        RecordingSession(backendSetup = { it.settings.addProperty("videoEncryptionEnabled", true) }).use { session ->
            awaitFrames(session, 2)
            val video = stopAndAwaitVideo(session)

            assertEquals("video.zip", video.name)
            // The plain mp4 must not be left beside the zip.
            assertFalse(File(video.parentFile, "video.mp4").exists())
            ZipFile(video).use { zip ->
                val metadata = JSONObject(zip.getInputStream(zip.getEntry("metadata.json")).bufferedReader().readText())
                // The decryption key and IV travel in metadata.json inside the zip, and here they
                // are only checked to be non-empty.
                assertTrue(metadata.getString("decryptKey").isNotEmpty())
                assertTrue(metadata.getString("decryptiv").isNotEmpty())
                // AES-CBC output: whole 16-byte blocks.
                val encrypted = zip.getEntry("video.mp4")
                // A size over 16 rules out a lone block, and the modulo check means a stored size
                // of 1000 would fail while 1008 would pass.
                assertTrue(encrypted.size > 16 && encrypted.size % 16 == 0L)
            }
        }
    }

    @Test
    fun whenMediaCodecFailsTheSoftwareEncoderRecords() {
        // A hardware H.264 encoder is listed, so the MediaCodec backend is chosen; it refuses its
        // configuration.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("hw.avc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()
                ).build()
        )
        // The shadow codec throws from onConfigured, so configuring it fails after the backend has
        // been chosen.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {}
            override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                throw IllegalStateException("configure refused")
            }
        }))
        // The session starts only after both shadows are registered, so the encoder choice sees
        // them.
        RecordingSession().use { session ->
            val controller = awaitFrames(session, 2)

            assertEquals(EncoderBackend.JCODEC, controller.encoderBackend)
            assertTrue(controller.encoder is ScreenVideoEncoder)
            // At least one fallback must have been counted for the switch from MediaCodec to
            // JCodec.
            assertTrue(controller.telemetry.totalFallbacks.get() >= 1)
        }
    }

    @Test
    fun aSessionKilledMidRecordingIsRecoveredAtTheNextStart() {
        // Force-quit recovery is enabled both for the session that dies and for the one that
        // recovers it.
        val forceQuitRecovery: (UXConfig.Builder) -> Unit = { it.enableExperimentalForceQuitVideoRecovery(true) }
        // Assigned inside the first session's block and read after that block has closed.
        val crashedFolder: File
        RecordingSession(configure = forceQuitRecovery).use { session ->
            val controller = awaitFrames(session, 2)
            crashedFolder = controller.sessionContext!!.sessionFolder
            // The process dies: capture stops where it is and nothing is finished or stopped.
            controller.frameScheduler!!.stop()
            // Clearing the provider's reference leaves the controller unfinished and unreleased,
            // as a killed process would.
            ScreenVideoControllerProvider.instanceRef.set(null)
        }
        // The raw stream was written to video.h264 during recording, and its nonzero length shows
        // that frames reached disk before the stop.
        val raw = File(crashedFolder, "video.h264")
        assertTrue(raw.length() > 0)

        RecordingSession(configure = forceQuitRecovery).use { session ->
            val recovered = File(crashedFolder, "video.zip")
            // The second session has started by this point, so the upload manager exists and the
            // !! holds.
            val store = SessionUploadManager.getInstance()!!.sessionStore
            // Registered for upload as the session's video once remuxed and encrypted.
            session.waitFor("the crashed session's video") {
                // Recovery counts as done only when the stored record for the crashed folder's
                // session points at video.zip.
                store.loadSession(crashedFolder.name)?.videoFile?.absoluteFile == recovered.absoluteFile
            }
            // Once remuxed and encrypted, the raw stream is deleted.
            assertFalse(raw.exists())
            ZipFile(recovered).use { zip -> assertTrue(zip.getEntry("video.mp4").size > 0) }
        }
    }

    /** Waits until the session's video controller has encoded the given number of frames. */
    private fun awaitFrames(session: RecordingSession, frames: Long): ScreenVideoController {
        var controller: ScreenVideoController? = null
        // whenReady may call back at once or later on the looper, and waitFor idles the looper, so
        // the controller is set before frames are counted. Until then the count reads as zero.
        InstanceHolder.getSharedInstance().whenReady { controller = it }
        session.waitFor("$frames encoded frames") { (controller?.telemetry?.frameCount?.get() ?: 0) >= frames }
        return controller!!
    }

    /** Stops the session through the facade and waits until its video is finished. */
    private fun stopAndAwaitVideo(session: RecordingSession): File {
        val handler: ServiceHandler = session.components.getSessionRecorder()
        UXCam.stopSessionAndUploadData()
        // finished alone does not mean success, so failed is checked before the file is returned.
        session.waitFor("the finished video") { handler.finished }
        assertFalse(handler.failed)
        return handler.resultFile!!
    }
}
