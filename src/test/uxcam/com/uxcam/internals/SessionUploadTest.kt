package com.uxcam.internals

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.uxcam.SdkTestSupport
import com.uxcam.SdkTestSupport.await
import com.uxcam.SdkTestSupport.lifecycleState
import com.uxcam.UXCam
import com.uxcam.backend.RecordingBackend
import com.uxcam.datamodel.UXConfig
import events.theconqueror.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SessionUploadTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var backend: RecordingBackend

    @Before
    fun setUp() {
        backend = RecordingBackend(KEY)
        System.setProperty("uxcam.verify.url", backend.verifyUrl())
        SdkTestSupport.resetSdk(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        UploadScheduler.initialized = false
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
    }

    @After
    fun tearDown() {
        System.clearProperty("uxcam.verify.url")
        backend.stop()
    }

    @Test
    fun explore() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        UXCam.startWithConfigurationCrossPlatform(activity.get(), UXConfig.Builder(KEY).build())
        await("running") { lifecycleState() is Running }
        val session = (lifecycleState() as Running).sessionContext
        println("SESSION ${session.localSessionId} ${session.backendSessionId} ${session.sessionFolder}")
        Thread.sleep(1500)
        activity.pause().stop()
        await("stopped") { lifecycleState() is StoppedState }
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50) }
        session.sessionFolder.listFiles()?.forEach { println("FILE ${it.name} ${it.length()}") }
        println("MANIFEST " + File(session.sessionFolder, "upload_manifest.json").takeIf { it.exists() }?.readText())
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("session_upload_${session.localSessionId}").get()
        println("WORK $infos")
    }

    private companion object {
        const val KEY = "upload-app-key"
    }
}
