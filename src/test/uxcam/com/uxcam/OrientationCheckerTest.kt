package com.uxcam

import android.os.Looper
import com.uxcam.internals.CoreModuleLocator
import com.uxcam.internals.DeviceType
import com.uxcam.internals.EncoderBackend
import com.uxcam.internals.SessionContext
import com.uxcam.internals.VerifiedSettings
import com.uxcam.internals.VideoSessionConfig
import com.uxcam.screenaction.utils.FilePath
import com.uxcam.screenaction.utils.Util
import events.theconqueror.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrientationCheckerTest {

    @Test
    fun anOrientationChangeDuringASessionIsTrackedOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Util.setCurrentContext(controller.get())
        val components = CoreModuleLocator.getModules()
        components.getSdkStarter()
        components.activityLifecycleTracker!!.onActivityAvailable(controller.get())
        val context = SessionContext(
            "rotating", "backend-rotating", VerifiedSettings("backend-rotating", true, true, 3, 4, null),
            File(FilePath.getScreenVideoImageUrl("rotating", true)!!), System.currentTimeMillis(),
            VideoSessionConfig(3, 10.0, 0, 96, 160, 100_000, 1, "video/avc", EncoderBackend.JCODEC, DeviceType.MOBILE),
            null
        )
        val handler = components.getSessionRecorder()
        handler.startService(context)
        // The checker runs every second from the session's start; the first run records the
        // orientation the session starts in.
        runFor(1500)
        val before = orientationEvents()

        RuntimeEnvironment.setQualifiers("+land")
        Util.setCurrentContext(controller.recreate().get())
        runFor(2500)

        assertEquals(before + 1, orientationEvents())
        handler.triggerUpload("", false, null)
    }

    private fun orientationEvents(): Int =
        CoreModuleLocator.getModules().getTimeProvider().timelineDataList.sumOf { entry -> entry.gestures.count { it.gesture == 10 } }

    private fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
