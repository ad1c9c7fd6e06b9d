package com.uxcam.fdebug

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.uxcam.SdkTestSupport
import com.uxcam.SdkTestSupport.await
import com.uxcam.SdkTestSupport.lifecycleState
import com.uxcam.UXCam
import com.uxcam.backend.RecordingBackend
import com.uxcam.datamodel.UXConfig
import com.uxcam.internals.Running
import com.uxcam.internals.StoppedState
import com.uxcam.screenaction.log.Verbose
import events.theconqueror.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FoundationDebugTest {
    @Test
    fun trace() {
        ShadowLog.stream = System.out
        Verbose.configure(true, true)
        val app: Application = ApplicationProvider.getApplicationContext()
        val backend = RecordingBackend("key-1")
        System.setProperty("uxcam.verify.url", backend.verifyUrl())
        SdkTestSupport.resetSdk(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        UXCam.startWithConfigurationCrossPlatform(main.get(), UXConfig.Builder("key-1").build())
        await("running") { lifecycleState() is Running }
        Verbose.configure(true, true)
        val t0 = System.currentTimeMillis()
        UXCam.stopSessionAndUploadData()
        await("stopped") { lifecycleState() is StoppedState }
        println("FDEBUG stopped after " + (System.currentTimeMillis() - t0))
        Thread.sleep(15000)
        println("FDEBUG sessions " + backend.sessions.mapValues { it.value.files.keys })
    }
}
