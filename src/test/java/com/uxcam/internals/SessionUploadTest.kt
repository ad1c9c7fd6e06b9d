/*
 * Drives the SDK through whole sessions under Robolectric and checks what reaches
 * RecordingBackend. A session ended by going to the background or by stopSessionAndUploadData gets
 * its data.json and video.mp4 written, an upload manifest marked SCHEDULED, and an enqueued unique
 * work named after its local session id. The helpers build on each other: startSession waits until
 * lifecycleState is Running, toBackground waits for StoppedState, awaitScheduled waits until the
 * manifest and WorkManager agree, and runUpload releases that work through WorkManager's test
 * driver and waits for its outcome. setUp runs before each test, points verification at the
 * backend, and rebuilds the process-wide WorkManager and the scheduler's static state; the network
 * type is set through the shadowed ConnectivityManager.
 */
package com.uxcam.internals

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.uxcam.SdkTestSupport
import com.uxcam.SdkTestSupport.await
import com.uxcam.SdkTestSupport.lifecycleState
import com.uxcam.UXCam
import com.uxcam.backend.RecordingBackend
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.datamodel.UXConfig
import events.theconqueror.MainActivity
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo

/** Session end, upload, offline sessions and cancel against the backend stand-in, with WorkManager's test driver. */
@RunWith(RobolectricTestRunner::class)
class SessionUploadTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Mode 0 is MODE_PRIVATE. Tests read and edit the cached verifications and the mobile data
     * counters directly in this file.
     */
    private val prefs = app.getSharedPreferences("UXCamPreferences", 0)
    /**
     * Created fresh in setUp and stopped in tearDown, so each test sees only the sessions and
     * verifications it caused itself.
     */
    private lateinit var backend: RecordingBackend
    /**
     * Set only by startSession, so toBackground and the activity restarts in the offline test need
     * startSession to have run first.
     */
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun setUp() {
        backend = RecordingBackend(KEY)
        // The verify URL goes to the backend through a system property, which tearDown clears
        // again.
        System.setProperty("uxcam.verify.url", backend.verifyUrl())
        SdkTestSupport.resetSdk(app)
        // The video controller and the upload scheduler's WorkManager are process-wide.
        InstanceHolder.getSharedInstance().release()
        // SynchronousExecutor runs each released work on the calling thread, and the test
        // WorkManager supplies the driver that runUpload uses.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Clearing the flag and the wrapper makes the scheduler start over against the WorkManager
        // that was just initialized.
        UploadScheduler.initialized = false
        UploadScheduler.workManagerWrapper = null
        // Every test starts on Wi-Fi; the quota test switches to mobile and the offline test to no
        // network.
        network(ConnectivityManager.TYPE_WIFI)
    }

    @After
    fun tearDown() {
        System.clearProperty("uxcam.verify.url")
        // The limit is static, so it goes back to 0 here so that the quota test's value does not
        // reach other tests.
        DataModelConfig.mobileDataLimitMb = 0
        backend.stop()
    }

    /**
     * A null type clears the active network, which is how the offline test cuts the connection;
     * any other type installs a connected NetworkInfo of that type.
     */
    private fun network(type: Int?) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) }
        )
    }

    /** Starts the SDK as the app does at launch and returns the running session. */
    private fun startSession(): SessionContext {
        UXCam.startWithConfiguration(UXConfig.Builder(KEY).build())
        // Start-up stops at the ACTIVITY phase until an activity exists, so the activity is built
        // only after that point and the session turns Running only after it.
        await("the verified session waiting for its activity") { (lifecycleState() as? Initializing)?.phase == InitializationPhase.ACTIVITY }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        await("a running session") { lifecycleState() is Running }
        return (lifecycleState() as Running).sessionContext
    }

    private fun toBackground() {
        activity.pause().stop()
        await("the stop in the background") { lifecycleState() is StoppedState }
    }

    /**
     * Null while no readable manifest exists; the await conditions treat that as "not yet".
     */
    private fun manifest(session: SessionContext): UploadManifest? =
        ManifestFiles.readManifest(File(session.sessionFolder, "upload_manifest.json"))

    /**
     * The unique name is "session_upload_" followed by the local session id, so one session maps
     * to one work chain; the expedited test enqueues "delayed" under the same pattern.
     */
    private fun uploadWork(session: SessionContext): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("session_upload_${session.localSessionId}").get()

    private fun awaitScheduled(session: SessionContext): WorkInfo {
        // Both conditions must hold together: the manifest says SCHEDULED and the work is
        // ENQUEUED. The single() on the next line fails if two enqueued works exist.
        await("the scheduled upload") { manifest(session)?.status == "SCHEDULED" && uploadWork(session).any { it.state == WorkInfo.State.ENQUEUED } }
        return uploadWork(session).single { it.state == WorkInfo.State.ENQUEUED }
    }

    /** Runs the session's scheduled upload as WorkManager would once its delay and constraints are met. */
    private fun runUpload(session: SessionContext) {
        val work = awaitScheduled(session)
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            // With the test driver, meeting the delay and the constraints makes the synchronous
            // executor run the worker right away.
            setInitialDelayMet(work.id)
            setAllConstraintsMet(work.id)
        }
        // A refused upload also ends here, since it leaves IN_PROGRESS and finishes the work.
        // Callers therefore check the result themselves, as the quota test does.
        await("the upload's result") { manifest(session)?.status != "IN_PROGRESS" && uploadWork(session).none { it.id == work.id && !it.state.isFinished } }
    }

    /**
     * getValue throws if the backend holds no session under that id, including a null id.
     */
    private fun uploaded(backendSessionId: String?) = backend.sessions.getValue(backendSessionId).files

    @Test
    fun backgroundEndsTheSessionWritesItsDataAndSchedulesTheUpload() {
        val session = startSession()
        toBackground()

        val work = awaitScheduled(session)
        assertTrue("session_upload" in work.tags)
        val data = JSONObject(File(session.sessionFolder, "data.json").readText())
        assertTrue(data.getJSONArray("timeline").length() > 0)
        assertTrue(File(session.sessionFolder, "video.mp4").length() > 0)
        val manifest = manifest(session)!!
        assertTrue(manifest.dataReady && manifest.videoReady)
        assertEquals(session.backendSessionId, manifest.backendSessionId)
    }

    @Test
    fun scheduledUploadSendsDataAndVideoThenDeletesTheSession() {
        val session = startSession()
        toBackground()
        awaitScheduled(session)
        val data = File(session.sessionFolder, "data.json").readBytes()
        val video = File(session.sessionFolder, "video.mp4").readBytes()
        // The one scheduled session counts as pending until its upload completes; the count drops
        // to 0 at the end of the test.
        assertEquals(1, UXCam.pendingUploads())

        runUpload(session)
        await("the local files deleted") { !session.sessionFolder.exists() }
        val files = uploaded(session.backendSessionId)
        assertArrayEquals(data, files["${session.backendSessionId}/data.json"])
        assertArrayEquals(video, files["${session.backendSessionId}/video.mp4"])
        assertEquals(0, UXCam.pendingUploads())
    }

    @Test
    fun aManifestBeingRewrittenIsAlwaysThereForAReader() {
        // The upload worker reads the manifest while the upload manager's thread rewrites it.
        val folder = File(app.filesDir, "rewritten").apply { mkdirs() }
        val session = UploadSession(0L, "rewritten").apply { sessionFolder = folder }
        ManifestFiles.saveManifest(session)
        // The writer saves the same manifest 200 times while the loop below reads it as fast as it
        // can. Any read that returns null counts as a moment when the file was absent or
        // unreadable.
        val writer = Thread { repeat(200) { ManifestFiles.saveManifest(session) } }
        writer.start()
        var missing = 0
        // The loop runs only while the writer is alive, so the number of reads differs from run to
        // run; only the count of missing reads is asserted.
        while (writer.isAlive) if (ManifestFiles.readManifest(File(folder, "upload_manifest.json")) == null) missing++
        assertEquals(0, missing)
    }

    @Test
    fun stopCallEndsTheSessionAndUploadsItAndANewSessionCallRecordsAgain() {
        val session = startSession()
        UXCam.stopSessionAndUploadData()
        await("the stopped session") { lifecycleState() is StoppedState }

        runUpload(session)
        await("the local files deleted") { !session.sessionFolder.exists() }
        assertEquals(setOf("${session.backendSessionId}/data.json", "${session.backendSessionId}/video.mp4"), uploaded(session.backendSessionId).keys)

        // Only a new session gets past the manual stop.
        UXCam.startNewSession()
        // A Running state alone could still be the old session, so the wait compares local ids.
        await("the new session") { (lifecycleState() as? Running)?.sessionContext?.let { it.localSessionId != session.localSessionId } == true }
        val next = (lifecycleState() as Running).sessionContext
        // The new session was verified anew and has its own backend id.
        assertNotEquals(session.backendSessionId, next.backendSessionId)
        UXCam.stopSessionAndUploadData()
        await("the new session stopped") { lifecycleState() is StoppedState }
        runUpload(next)
        assertEquals(setOf("${next.backendSessionId}/data.json", "${next.backendSessionId}/video.mp4"), uploaded(next.backendSessionId).keys)
    }

    @Test
    fun offlineSessionIsReverifiedAndUploadedOnceTheBackendAnswers() {
        // The first session is verified and uploaded while online; after that the network goes
        // away before the app returns to the foreground.
        runUpload(startSession().also { toBackground() })
        network(null)
        activity.restart().resume()
        await("an offline session") { (lifecycleState() as? Running)?.sessionContext?.isOffline == true }
        val offline = (lifecycleState() as Running).sessionContext
        toBackground()
        await("the offline session's data") { manifest(offline)?.dataReady == true }
        // The offline session has its data written, yet no upload work is enqueued for it while
        // offline.
        assertTrue(uploadWork(offline).isEmpty())

        network(ConnectivityManager.TYPE_WIFI)
        // A snapshot of the backend sessions taken before reconnecting, so that the re-verified
        // session can be picked out as the only new entry with files.
        val verified = backend.sessions.keys.toSet()
        // Returning to the foreground on Wi-Fi is what lets the offline session get scheduled
        // here; runUpload waits for that.
        activity.restart().resume()
        runUpload(offline)
        await("the local files deleted") { !offline.sessionFolder.exists() }
        val reverified = backend.sessions.values.single { it.id !in verified && it.files.isNotEmpty() }
        // The video was encrypted (video.zip) when the pending sessions were recovered.
        assertEquals(setOf("${reverified.id}/data.json", "${reverified.id}/video.zip"), reverified.files.keys)
    }

    @Test
    fun cancellingTheRunningSessionSendsTheCancelAndNeverUploadsIt() {
        val session = startSession()
        // The remote record is taken before the cancel so that its cancelled flag and cancel
        // request can be read afterwards.
        val remote = backend.sessions.getValue(session.backendSessionId)
        UXCam.cancelCurrentSession()

        await("the stopped session") { lifecycleState() is StoppedState }
        await("the cancel at the backend") { remote.cancelled }
        val cancel = JSONObject(remote.cancelRequest)
        assertEquals(CancelReason.API_CALL.code, cancel.getInt("reasonForCancellation"))
        // The verification params stored for the session go along.
        assertEquals(KEY, cancel.getString("appKey"))
        await("the local files deleted") { !session.sessionFolder.exists() }
        // Any unfinished work for the session is released. The empty file list that follows shows
        // that nothing is uploaded even once the constraints are met.
        uploadWork(session).filter { !it.state.isFinished }.forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        assertTrue(remote.files.isEmpty())
        assertEquals(0, UXCam.pendingUploads())
    }

    @Test
    fun expiredUploadTokensAreRefreshedBeforeTheUpload() {
        val session = startSession()
        toBackground()
        awaitScheduled(session)
        // Both cached verification responses hold upload targets signed long ago (they live one hour).
        for (key in listOf("verification_cache_session_${session.backendSessionId.hashCode()}", "verification_response_${session.backendSessionId}")) {
            val cached = JSONObject(prefs.getString(key, null)!!)
            // Some cached entries wrap the answer in "payload"; optJSONObject returns null when
            // there is none, and the entry itself is used instead.
            val s3 = (cached.optJSONObject("payload") ?: cached).getJSONObject("data").getJSONObject("s3")
            // Each upload target's X-Amz-Date is set to an old timestamp, so every target looks
            // expired.
            for (kind in s3.keys()) s3.getJSONObject(kind).getJSONObject("body").put("X-Amz-Date", "20200101T000000Z")
            // commit() writes synchronously, so the worker started by runUpload reads the edited
            // entries.
            prefs.edit().putString(key, cached.toString()).commit()
        }
        // The verification count before the upload; a larger count afterwards proves a
        // re-verification took place.
        val verifications = backend.verifications.size

        runUpload(session)
        // The stand-in refuses expired targets: both files went up with the targets the re-verification gave.
        val refreshed = backend.sessions.values.single { it.files.isNotEmpty() }
        assertTrue(backend.verifications.size > verifications)
        assertEquals(2, refreshed.files.size)
    }

    @Test
    fun expeditedUploadWithADelayIsEnqueued() {
        // A 5000 ms delay with the test WorkManager leaves the work ENQUEUED until a driver call,
        // which this test never makes.
        assertEquals(ScheduleSuccess.INSTANCE, SessionUploadScheduler(app).enqueueExpeditedUpload(5_000, "delayed"))
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("session_upload_delayed").get().single().state)
    }

    @Test
    fun mobileDataQuotaStopsUploadsOnMobileDataWhenUsedUp() {
        // The backend's settings carry a limit of 1 MB of mobile data.
        backend.settings.addProperty("mobileDataLimitMb", 1)
        network(ConnectivityManager.TYPE_MOBILE)
        val session = startSession()
        toBackground()
        awaitScheduled(session)
        // Calendar.MONTH counts from 0, so March gives 2 + 1 = 3. Storing the current month makes
        // the used counter count as this month's.
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        // 1024 * 1024 - 100 = 1048476 bytes used, which leaves 100 bytes of the 1 MB limit. The
        // upload that follows is refused and sends nothing.
        prefs.edit().putInt("current_month", month).putLong("mobile_data_used_size", 1024 * 1024 - 100L).commit()

        runUpload(session)
        assertTrue(uploaded(session.backendSessionId).isEmpty())
        assertTrue(manifest(session)!!.lastError!!.startsWith("Upload not allowed on this network"))

        // A new month frees the quota; what is sent on mobile data counts against it.
        prefs.edit().putInt("current_month", 0).commit()
        runUpload(session)
        // The counter was 1048476 before the new month. After the upload it equals exactly the
        // bytes just sent, so it restarted from zero before counting them.
        val sent = uploaded(session.backendSessionId).values.sumOf { it.size.toLong() }
        assertEquals(2, uploaded(session.backendSessionId).size)
        assertEquals(sent, prefs.getLong("mobile_data_used_size", 0))
    }

    private companion object {
        const val KEY = "upload-app-key"
    }
}
