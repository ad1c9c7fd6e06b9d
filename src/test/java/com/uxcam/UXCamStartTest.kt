/*
 * Tests the SDK's start, verification and session lifecycle against a local RecordingBackend that
 * knows only this test's key. setUp points the "uxcam.verify.url" property at that backend, clears
 * the SDK's process-wide singletons and registers a listener that collects verification failure
 * messages. Each test starts the SDK, waits for lifecycle states with SdkTestSupport.await, and
 * then checks the state, files, preferences and what the backend received. `backgroundAndReturn`
 * stops the activity, waits for StoppedState, brings it back and waits for a Running state with a
 * new local session id.
 */
package com.uxcam

import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.uxcam.SdkTestSupport.await
import com.uxcam.SdkTestSupport.lifecycleState
import com.uxcam.backend.RecordingBackend
import com.uxcam.datamodel.UXConfig
import com.uxcam.internals.CoreModuleLocator
import com.uxcam.internals.CurrentSessionHolder
import com.uxcam.internals.Failed
import com.uxcam.internals.FlagHolder
import com.uxcam.internals.ForegroundStateTracker
import com.uxcam.internals.SessionEventEmitter
import com.uxcam.internals.IdleState
import com.uxcam.internals.InitializationPhase
import com.uxcam.internals.Initializing
import com.uxcam.internals.Running
import com.uxcam.internals.SessionContext
import com.uxcam.internals.StoppedState
import com.uxcam.internals.VerificationFailed
import com.uxcam.internals.VerificationListener
import com.uxcam.internals.VerificationSucceeded
import com.uxcam.screenaction.utils.FilePath
import events.theconqueror.MainActivity
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The SDK's start jobs against the backend stand-in, with the app's MainActivity up. */
@RunWith(RobolectricTestRunner::class)
class UXCamStartTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /** A key of this test alone: work an earlier test left running cannot verify with it. */
    private val key = "standin" + System.nanoTime()
    private lateinit var backend: RecordingBackend
    private val failures = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        // The backend accepts this key; any other key, such as "unknown-key", is refused with a
        // 401.
        backend = RecordingBackend(key)
        // Set before the reset and any start, so every verification in the test goes to this
        // backend.
        System.setProperty("uxcam.verify.url", backend.verifyUrl())
        SdkTestSupport.resetSdk(app)
        // Added after the reset, because the reset clears the SDK's singletons, among them the
        // callback holder.
        UXCam.addVerificationListener(object : VerificationListener {
            override fun onVerificationSuccess() = Unit
            override fun onVerificationFailed(errorMessage: String) {
                failures.add(errorMessage)
            }
        })
    }

    @After
    fun tearDown() {
        // Cleared after each test, so the next test's setUp installs its own backend's URL.
        System.clearProperty("uxcam.verify.url")
        backend.stop()
    }

    private fun sessionEvents() =
        (CoreModuleLocator.getModules().sessionEventEmitter as SessionEventEmitter).events.replayCache

    @Test
    fun knownKeyStartsAVerifiedRunningSession() {
        startSessionAtLaunch()
        val session = runningSession()
        // getValue throws if the id is absent, so the session id must be one the backend issued.
        val backendSession = backend.sessions.getValue(session.backendSessionId!!)
        assertEquals(key, backendSession.appKey)
        assertTrue(session.sessionFolder.isDirectory)
        assertEquals(session, CurrentSessionHolder.current.get())
        assertTrue(session.verifiedSettings.recordingEnabled)
        // The listener's event may arrive after the Running state, so it is awaited separately.
        await("the session listener's event") { sessionEvents().any { it is VerificationSucceeded } }
        // single() also requires that exactly one success event was emitted.
        val started = sessionEvents().filterIsInstance<VerificationSucceeded>().single()
        assertEquals(backendSession.id, started.sessionId)
        assertTrue(failures.isEmpty())
    }

    @Test
    fun refusedKeyFailsAndRecordsNothing() {
        // Here the activity is up before the start, unlike in startSessionAtLaunch.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        UXCam.startWithConfiguration(UXConfig.Builder("unknown-key").build())

        await("the verification failure") {
            failures.isNotEmpty() && sessionEvents().any { it is VerificationFailed }
        }
        assertTrue(lifecycleState() is Failed)
        // The failure message carries the backend's HTTP 401 status.
        assertTrue(failures.single().contains("401"))
        assertNull(CurrentSessionHolder.current.get())
        assertFalse(CoreModuleLocator.getModules().getSessionTracker().recording)
        assertFalse(FlagHolder.enabled)
        // isNullOrEmpty also covers a root folder that was never created, where listFiles returns
        // null.
        assertTrue(File(FilePath.getRootUrl(true)).listFiles().isNullOrEmpty())
    }

    /** Starts with the launcher activity coming up after the start, as an app starting the SDK at launch. */
    private fun startSessionAtLaunch(): ActivityController<MainActivity> {
        UXCam.startWithConfiguration(UXConfig.Builder(key).build())
        // The start must reach its ACTIVITY phase before any activity exists; only then is
        // MainActivity built.
        await("the verified session waiting for its activity") {
            (lifecycleState() as? Initializing)?.phase == InitializationPhase.ACTIVITY
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        await("a running session") { lifecycleState() is Running }
        return activity
    }

    /** The app goes to the background, which ends the session, and comes back: a new session runs. */
    private fun backgroundAndReturn(activity: ActivityController<MainActivity>): SessionContext {
        val before = runningSession()
        // pause then stop, the order Android uses when an activity goes to the background.
        activity.pause().stop()
        await("the stop in the background") { lifecycleState() is StoppedState }
        assertFalse(ForegroundStateTracker.inForeground)
        activity.restart().resume()
        await("a new session") {
            (lifecycleState() as? Running)?.sessionContext.let { it != null && it.localSessionId != before.localSessionId }
        }
        return runningSession()
    }

    private fun runningSession() = (lifecycleState() as Running).sessionContext

    /**
     * Reads 0 while the key has never been written.
     */
    private fun offlineCount() = prefs().getInt("current_offline_session_count", 0)

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private fun prefs() = app.getSharedPreferences("UXCamPreferences", 0)

    @Test
    fun withoutNetworkAnOfflineSessionStartsWithinTheOfflineLimit() {
        val activity = startSessionAtLaunch()
        // The first session has already been verified online; from here on there is no active
        // network.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        val offline = backgroundAndReturn(activity)
        assertTrue(offline.isOffline)
        assertNull(offline.backendSessionId)
        assertTrue(offline.verifiedSettings.videoEnabled)
        // Exactly one verification reached the backend, the first start's, so the offline session
        // started without a request.
        assertEquals(1, offlineCount())
        assertEquals(1, backend.verifications.count { it["appKey"] == key })

        // The limit the cached verification gave (maxOfflineVideos 5) is reached.
        prefs().edit().putInt("current_offline_session_count", 5).commit()
        val pastLimit = backgroundAndReturn(activity)
        assertTrue(pastLimit.isOffline)
        // At the limit, the offline session still runs but with video off, and the count is not
        // raised past 5.
        assertFalse(pastLimit.verifiedSettings.videoEnabled)
        assertEquals(5, offlineCount())
    }

    @Test
    fun optedOutStartIsRefusedUntilOptInAndUserIdPersists() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The opt-out is in place before the start, so the start makes no verification request and
        // the state stays Idle.
        UXCam.optOutOfSessionRecording()
        UXCam.startWithConfigurationCrossPlatform(activity, UXConfig.Builder(key).build())
        assertTrue(prefs().getBoolean("opt_out", false))
        assertTrue(backend.verifications.none { it["appKey"] == key })
        // These checks run without waiting, so they see the state right after the refused start.
        assertTrue(lifecycleState() is IdleState)

        UXCam.optIntoSessionRecording()
        // Set before the start, then read back from the preferences.
        UXCam.setUserIdentity("user-7")
        UXCam.startWithConfigurationCrossPlatform(activity, UXConfig.Builder(key).build())
        await("a running session") { lifecycleState() is Running }
        assertFalse(prefs().getBoolean("opt_out", true))
        assertEquals("user-7", prefs().getString("user_id", null))

        // The next launch of the app: the user id comes back from the preferences.
        SdkTestSupport.resetSdk(app)
        UXCam.startWithConfigurationCrossPlatform(activity, UXConfig.Builder(key).build())
        // Read right after the start, before the session is running.
        assertEquals("user-7", CoreModuleLocator.getModules().getSessionTracker().userPropertyStore.id)
        await("the next launch's session") { lifecycleState() is Running }
    }

    @Test
    fun backgroundEndsTheSessionAndForegroundStartsANewOneUnlessWithinTheShortBreak() {
        // Started as this app starts it: from the JavaScript side, once MainActivity is up.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        UXCam.startWithConfigurationCrossPlatform(activity.get(), UXConfig.Builder(key).build())
        await("a running session") { lifecycleState() is Running }
        val second = backgroundAndReturn(activity)
        // One backend session from the first start and one from the return.
        assertEquals(2, backend.sessions.values.count { it.appKey == key })

        // With a short break allowed, a quick return continues the same session.
        UXCam.allowShortBreakForAnotherApp(60_000)
        activity.pause().stop()
        // With the break allowed, going to the background pauses the session tracker instead of
        // reaching StoppedState.
        await("the paused session") { CoreModuleLocator.getModules().getSessionTracker().paused }
        activity.restart().resume()
        await("the resumed session") { !CoreModuleLocator.getModules().getSessionTracker().paused }
        // The same session continues, and the backend still has only two sessions for the key.
        assertEquals(second, runningSession())
        assertEquals(2, backend.sessions.values.count { it.appKey == key })
    }
}
