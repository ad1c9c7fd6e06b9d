/*
 * Checks how LifecycleManager orders overlapping starts. A repeated start of the key being
 * verified returns AlreadyStartingStatus; a different key moves the state to Stopping and is
 * queued, and only the newest queued key is passed to Verifying by onStopCompleted. The second
 * test goes through the SDK starter and shows that a session start made during a pending stop
 * neither completes nor sends a verification until onStopCompleted is called.
 */
package com.uxcam.internals

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.uxcam.SdkTestSupport
import com.uxcam.backend.RecordingBackend
import com.uxcam.datamodel.UXConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start queue: one start at a time while verifying; a start during a stop waits for it. */
@RunWith(RobolectricTestRunner::class)
class StartQueueTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var backend: RecordingBackend

    @Before
    fun setUp() {
        backend = RecordingBackend(KEY)
        System.setProperty("uxcam.verify.url", backend.verifyUrl())
        SdkTestSupport.resetSdk(app)
        // NewSession carries no key of its own; the verification it leads to is later checked to
        // be under KEY.
        CoreModuleLocator.getModules().getSettingsStore().setAppKey(KEY)
    }

    @After
    fun tearDown() {
        System.clearProperty("uxcam.verify.url")
        backend.stop()
    }

    @Test
    fun lifecycleQueuesTheNewestStartBehindTheStopOfTheVerifyingOne() = runBlocking {
        val lifecycle = LifecycleManager()
        assertTrue(lifecycle.startSession("a") is ProceedingStatus)
        assertTrue(lifecycle.startSession("a") is AlreadyStartingStatus)
        assertTrue(lifecycle.startSession("b") is QueuedStatus)
        // The start of "b" turned the still-verifying "a" into a stop.
        assertEquals(Stopping("a"), lifecycle.state.value)
        assertTrue(lifecycle.startSession("c") is QueuedStatus)
        // While "a" is stopping, a restart of it is rejected instead of queued.
        assertTrue(lifecycle.startSession("a") is RejectedRestart)

        // "c" replaced "b" in the queue, so "c" is what the completed stop hands on.
        assertEquals("c", lifecycle.onStopCompleted())
        assertEquals(Verifying("c"), lifecycle.state.value)
    }

    @Test
    fun aStartWhileVerifyingIsInProgressAndOneDuringAStopRunsWhenItCompletes() = runBlocking {
        val starter = CoreModuleLocator.getModules().getSdkStarter()
        val lifecycle = starter.lifecycleManager
        val sessions = starter.getSessionState()

        lifecycle.startSession("verifying")
        assertTrue(sessions.startSession(ManualTrigger(UXConfig.Builder(KEY).build(), null, null)) is StartAlreadyInProgress)

        lifecycle.stopSession()
        val queued = async(Dispatchers.IO) { sessions.startSession(NewSession) }
        // After half a second the queued start has not finished and has sent no verification for
        // KEY, so it is waiting on the stop.
        delay(500)
        assertFalse(queued.isCompleted)
        assertTrue(backend.verifications.none { it["appKey"] == KEY })

        lifecycle.onStopCompleted()
        val started = queued.await() as StartSucceeded
        assertEquals(KEY, backend.sessions.getValue(started.sessionContext.backendSessionId!!).appKey)
        // The started session's local id becomes the key the lifecycle is verifying.
        assertEquals(Verifying(started.sessionContext.localSessionId), lifecycle.state.value)
    }

    private companion object {
        const val KEY = "startqueuekey1"
    }
}
