/*
 * Runs the SDK the way an app does: it starts through the facade, builds an activity with
 * Robolectric and stops through the facade. It then checks what the upload carries: user and
 * session properties, an ANR record, a crash report, the debug log, and the effect of settings
 * filters. startSession waits through the lifecycle states until Running and returns the
 * SessionContext, and stopSession waits for StoppedState. runUpload finds the session's unique
 * WorkManager job once the upload manifest says SCHEDULED, then forces its delay and constraints.
 * uploadedData then reads data.json from the backend's record of that session.
 */
package com.uxcam.internals

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import com.uxcam.SdkTestSupport
import com.uxcam.SdkTestSupport.await
import com.uxcam.SdkTestSupport.lifecycleState
import com.uxcam.UXCam
import com.uxcam.backend.RecordingBackend
import com.uxcam.datamodel.UXConfig
import events.theconqueror.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Issue 11's jobs on a session started as the app starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionReportsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new test instance for each test, so each test gets its own backend, stopped in
     * tearDown.
     */
    private val backend = RecordingBackend(KEY)

    @Before
    fun setUp() {
        // Points the SDK's verify request at this test's backend, and tearDown clears the property
        // again.
        System.setProperty("uxcam.verify.url", backend.verifyUrl())
        SdkTestSupport.resetSdk(app)
        // The synchronous executor runs each job on the calling thread as soon as it may run.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The upload scheduler chose an earlier test's WorkManager.
        UploadScheduler.initialized = false
        UploadScheduler.workManagerWrapper = null
        // A connected Wi-Fi network lets any network constraint on the upload job be met.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    @After
    fun tearDown() {
        System.clearProperty("uxcam.verify.url")
        backend.stop()
    }

    private fun startSession(config: UXConfig = UXConfig.Builder(KEY).build()): SessionContext {
        UXCam.startWithConfiguration(config)
        // The start first waits for an activity, so the ACTIVITY phase is reached before
        // MainActivity is built, and only then can the session reach Running.
        await("the verified session waiting for its activity") { (lifecycleState() as? Initializing)?.phase == InitializationPhase.ACTIVITY }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        await("a running session") { lifecycleState() is Running }
        // Session time runs on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return (lifecycleState() as Running).sessionContext
    }

    private fun stopSession() {
        UXCam.stopSessionAndUploadData()
        await("the stopped session") { lifecycleState() is StoppedState }
    }

    /**
     * Returns null until the manifest has been written, which runUpload's check allows for.
     */
    private fun manifest(session: SessionContext) = ManifestFiles.readManifest(File(session.sessionFolder, "upload_manifest.json"))

    /** Runs the session's scheduled upload as WorkManager does once its delay and constraints are met. */
    private fun runUpload(session: SessionContext) {
        // The unique work name comes from the local session id, and the lambda queries again on
        // every call.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("session_upload_${session.localSessionId}").get() }
        // The manifest status and an enqueued job must both be present, and single() below fails
        // if more than one job is enqueued.
        await("the scheduled upload") { manifest(session)?.status == "SCHEDULED" && work().any { it.state == WorkInfo.State.ENQUEUED } }
        val id = work().single { it.state == WorkInfo.State.ENQUEUED }.id
        // Marking the delay and all constraints as met makes the job run at once on the
        // synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply { setInitialDelayMet(id); setAllConstraintsMet(id) }
        // isFinished is true for succeeded, failed and cancelled jobs, so this only waits for an
        // end. The backend's files show whether it worked.
        await("the upload") { work().all { it.state.isFinished } }
    }

    /** The data file the backend received for the session. */
    private fun uploadedData(session: SessionContext): JSONObject {
        runUpload(session)
        // getValue throws if the backend has no record of the session or of its data.json under
        // the session's id.
        return JSONObject(String(backend.sessions.getValue(session.backendSessionId!!).files.getValue("${session.backendSessionId}/data.json")))
    }

    @Test
    fun userIdAndPropertiesReachTheUploadedData() {
        val session = startSession()
        // These values are set while the session runs and before it stops.
        UXCam.setUserIdentity("user-7")
        UXCam.setUserProperty("plan", "gold")
        UXCam.setSessionProperty("cart", 3)
        stopSession()

        val data = uploadedData(session)
        assertEquals("user-7", data.getString("userId"))
        assertEquals("gold", data.getJSONObject("userProperties").getString("plan"))
        assertEquals(3, data.getJSONObject("sessionProperties").getInt("cart"))
    }

    @Test
    fun blockedMainThreadGivesOneAnrRecordWithTheThreadDump() {
        // Crash handling is on by default, so the start installed CrashHandler and its watchdog.
        val session = startSession()
        // The main looper stands still until the watchdog has found a ping waiting 5 s and dumped
        // the threads; once the ping runs, the watchdog reports the ANR.
        val dumped = AnrWatchdog.lastAnr
        // The reference is compared by identity, so any new record ends the wait. After 20 s the
        // loop gives up, and the await below decides the outcome.
        val end = System.currentTimeMillis() + 20_000
        while (AnrWatchdog.lastAnr === dumped && System.currentTimeMillis() < end) Thread.sleep(50)
        await("the ANR record") { AnrSessionWriter.recordsOf(session.localSessionId).length() > 0 }
        stopSession()

        val anr = uploadedData(session).getJSONArray("anr")
        // Exactly one record is expected, even though the watchdog keeps running for the rest of
        // the session.
        assertEquals(1, anr.length())
        val record = anr.getJSONObject(0)
        assertTrue(record.getLong("blockedMs") > 5000)
        assertTrue(record.getJSONArray("threads").getJSONObject(0).getJSONArray("backtrace").length() > 0)
        assertTrue(record.getString("topOfStack").isNotEmpty())
    }

    @Test
    fun crashDuringASessionEndsInItsDataAndTheSessionIsUploaded() {
        val before = ArrayList<Throwable>()
        // This handler is set before the start so the SDK's handler has it to pass the crash on
        // to, and single() shows the crash was passed on exactly once.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> before.add(e) }
        val session = startSession()
        val crash = Thread { throw IllegalStateException("boom") }
        crash.start()
        crash.join()
        assertEquals("boom", before.single().message)

        // The next launch uploads the crashed session.
        SdkTestSupport.resetSdk(app)
        startSession()
        val report = uploadedData(session).getJSONObject("crash")
        assertEquals("java.lang.IllegalStateException", report.getString("UnhandledExceptionName"))
        assertEquals("boom", report.getString("UnhandledExceptionReason"))
        // The first frame of the stack lies in this test class, where the thread's lambda threw.
        assertTrue(report.getJSONArray("UnhandledExceptionCallStack").getString(0).contains("SessionReportsTest"))
    }

    @Test
    fun withCrashHandlingAndAutomaticTaggingOffACrashLeavesNoRecordAndTheScreenIsUnknown() {
        // Swallows the crash so that it does not reach the test runner.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        val session = startSession(UXConfig.Builder(KEY).enableCrashHandling(false).enableAutomaticScreenNameTagging(false).build())
        val crash = Thread { throw IllegalStateException("boom") }
        crash.start()
        crash.join()
        // A handled crash is written into the session's data at once.
        assertFalse(File(session.sessionFolder, "data.json").exists())
        stopSession()
        // With automatic tagging off and no manual tag, the first timeline entry is named unknown.
        assertEquals("unknown", uploadedData(session).getJSONArray("timeline").getJSONObject(0).getString("an"))
    }

    @Test
    fun debugLogIsWrittenAtTheSettingsLevelAndUploadedWithItsSession() {
        // The level is set before the start so that the verify reply carries it.
        backend.logLevel = LogLevel.INFO.value
        val session = startSession()
        val log = File(session.sessionFolder, "UXCamDebugLog.log")
        await("the debug log") { log.length() > 0 }
        // The probe entry must not reach the log, while the stored entry sent after the preference
        // change must.
        EventBuilder().start("probe").send(4)
        // With this session's id first among the stored last session ids, its entries still go in.
        app.getSharedPreferences("UXCamPreferences", 0).edit().putString("last_session_id", JSONArray(listOf(session.backendSessionId)).toString()).commit()
        // Clearing the cached store makes the next read go back to the preferences just written.
        SessionIdStore.instance = null
        EventBuilder().start("stored").send(1)
        stopSession()
        // Each log line is one JSON object.
        val entries = log.readLines().map { JSONObject(it) }
        assertTrue(entries.any { it.getString("tag") == "[ startUXCam ]" && it.getString("logLevel") == "info" })
        assertTrue(entries.none { it.getString("tag") == "[ probe ]" })
        assertTrue(entries.any { it.getString("tag") == "[ stored ]" })
        runUpload(session)
        val files = backend.sessions.getValue(session.backendSessionId!!).files
        // Exactly one .log file is uploaded for this session, and it contains the start entry.
        assertTrue(String(files.entries.single { it.key.endsWith(".log") }.value).contains("[ startUXCam ]"))

        // With the log level off the next session keeps no log and sends none.
        backend.logLevel = 0
        SdkTestSupport.resetSdk(app)
        val off = startSession()
        assertFalse(File(off.sessionFolder, "UXCamDebugLog.log").exists())
        stopSession()
        runUpload(off)
        // Across both sessions the backend holds a single .log file, the one from the first
        // session.
        assertEquals(1, backend.sessions.values.sumOf { remote -> remote.files.keys.count { it.endsWith(".log") } })
    }

    @Test
    fun sessionFailingTheSettingsFiltersIsDroppedAndOnePassingThemUploaded() {
        // The session lasts about one second of looper time, which is not greater than 3600, so it
        // fails this filter.
        backend.settings.add("filters", JsonParser.parseString("""[{"attribute":"duration","operator":"gt","value":[3600]}]"""))
        val dropped = startSession()
        stopSession()
        // A dropped session has its folder removed and sends no files.
        await("the dropped session's folder removed") { !dropped.sessionFolder.exists() }
        val remote = backend.sessions.getValue(dropped.backendSessionId!!)
        assertTrue(remote.files.isEmpty())

        // JsonObject.add replaces the earlier filters member, so only these two conditions apply:
        // a duration under 3600 and not crashed.
        backend.settings.add("filters", JsonParser.parseString("""[{"attribute":"duration","operator":"lt","value":[3600]},
            {"attribute":"isCrashed","operator":"isnot","value":[true]}]"""))
        SdkTestSupport.resetSdk(app)
        val kept = startSession()
        stopSession()
        assertEquals(kept.localSessionId, uploadedData(kept).getString("sessionId"))
        // remote still holds the dropped session's record, and its cancel request may arrive after
        // the kept session's upload, so it is awaited.
        await("the data filter's cancel at the backend") { remote.cancelled }
        assertEquals(CancelReason.DATA_FILTER.code, JSONObject(remote.cancelRequest).getInt("reasonForCancellation"))
    }

    companion object {
        /**
         * This key is separate from the one RecordingSession uses.
         */
        const val KEY = "telemetry-app-key"
    }
}
