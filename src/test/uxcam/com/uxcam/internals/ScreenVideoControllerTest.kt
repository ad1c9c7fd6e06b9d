package com.uxcam.internals

import android.app.Activity
import android.os.Looper
import com.uxcam.ServiceHandler
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.utils.FilePath
import com.uxcam.screenaction.utils.Util
import events.theconqueror.MainActivity
import java.io.File
import java.util.zip.ZipFile
import org.jcodec.common.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenVideoControllerTest {

    @After
    fun tearDown() {
        DataModelConfig.videoEncryptionEnabled = false
        FeatureFlags.flagCache.remove("crash_safe_video")
    }

    @Test
    fun aRunningSessionRecordsTheScreenIntoAnMp4() {
        val (handler, controller) = recordFrames("mp4-session", 3)
        handler.triggerUpload("", false, null)
        val video = awaitVideo(handler)

        assertEquals("video.mp4", video.name)
        assertEquals(File(FilePath.getScreenVideoImageUrl("mp4-session", true)!!), video.parentFile)
        val track = MP4Demuxer(NIOUtils.readableFileChannel(video)).videoTrack
        assertEquals("avc1", track.fourcc)
        assertEquals(controller.telemetry.frameCount.get(), track.frameCount)
    }

    @Test
    fun withVideoEncryptionOnTheOutputIsVideoZipWithItsKeys() {
        DataModelConfig.videoEncryptionEnabled = true
        val (handler, _) = recordFrames("zip-session", 2)
        handler.triggerUpload("", false, null)
        val video = awaitVideo(handler)

        assertEquals("video.zip", video.name)
        assertFalse(File(video.parentFile, "video.mp4").exists())
        ZipFile(video).use { zip ->
            val metadata = JSONObject(zip.getInputStream(zip.getEntry("metadata.json")).bufferedReader().readText())
            assertTrue(metadata.getString("decryptKey").isNotEmpty())
            assertTrue(metadata.getString("decryptiv").isNotEmpty())
            // AES-CBC output: whole 16-byte blocks, longer than no video at all.
            val encrypted = zip.getEntry("video.mp4")
            assertTrue(encrypted.size > 16 && encrypted.size % 16 == 0L)
        }
    }

    /**
     * Starts the session's recording the way SessionInitializer does (activity tasks, then the
     * service) and waits until the controller has encoded the given number of frames.
     */
    private fun recordFrames(sessionId: String, frames: Int): Pair<ServiceHandler, ScreenVideoController> {
        val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Util.setCurrentContext(activity)
        val components = CoreModuleLocator.getModules()
        components.getSdkStarter()
        components.activityLifecycleTracker!!.onActivityAvailable(activity)
        val folder = File(FilePath.getScreenVideoImageUrl(sessionId, true)!!)
        val context = SessionContext(
            sessionId, "backend-$sessionId", VerifiedSettings("backend-$sessionId", true, true, 3, 4, null),
            folder, System.currentTimeMillis(),
            VideoSessionConfig(3, 10.0, 0, 96, 160, 100_000, 1, "video/avc", EncoderBackend.JCODEC, DeviceType.MOBILE),
            null
        )
        val handler = components.getSessionRecorder()
        handler.startService(context)
        var controller: ScreenVideoController? = null
        InstanceHolder.getSharedInstance().whenReady { controller = it }
        waitFor { controller?.let { it.telemetry.frameCount.get() >= frames } == true }
        return handler to controller!!
    }

    private fun awaitVideo(handler: ServiceHandler): File {
        waitFor { handler.finished }
        assertFalse(handler.failed)
        assertNotNull(handler.resultFile)
        return handler.resultFile!!
    }

    /** Runs the main looper (captures draw there) until the condition holds, 20 s at most. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
