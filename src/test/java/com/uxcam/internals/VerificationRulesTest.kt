/*
 * Tests SessionVerifier and VerifyCallback against RecordingBackend and against small local
 * HttpServers that fail. A first online verification of KEY leaves a cached answer behind. After
 * that, a 503 from the verify URL yields a VerifiedSettingsSuccess marked offline with no session
 * id, while OTHER_KEY, which was never verified, gets SERVER_ERROR. VerifyCallback is also driven
 * directly: a first UnknownHostException sends the request to the second URL, a second one goes to
 * the listener, and an answer cut short while being read reaches the listener as an IOException.
 */
package com.uxcam.internals

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.uxcam.SdkTestSupport
import com.uxcam.backend.RecordingBackend
import com.uxcam.screenaction.utils.FilePath
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules verification rests on: the cache fallback on a server error, the one DNS retry, a dropped answer. */
@RunWith(RobolectricTestRunner::class)
class VerificationRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var backend: RecordingBackend

    @Before
    fun setUp() {
        // The backend accepts both keys, but OTHER_KEY is only ever sent while the failing server
        // is in place.
        backend = RecordingBackend(KEY, OTHER_KEY)
        SdkTestSupport.resetSdk(app)
    }

    @After
    fun tearDown() {
        System.clearProperty("uxcam.verify.url")
        backend.stop()
    }

    /**
     * Each call builds a fresh NewSession request and blocks until the verifier returns.
     */
    private fun verify(verifier: SessionVerifier, contextBuilder: SessionContextBuilder, appKey: String) =
        runBlocking { verifier.verify(contextBuilder.createSessionRequest(NewSession), appKey) }

    @Test
    fun serverErrorFallsBackToTheCachedVerificationOfTheKey() {
        val config = UXConfigHolder()
        val contextBuilder = SessionContextBuilder(app, config, EnvironmentDetector(), FilePath.getRootUrl(true), null)
        val verifier = SessionVerifier(app, config, EnvironmentDetector(), contextBuilder = contextBuilder)
        // Only this test sets the property; the other tests hand their URLs straight to the
        // request or the callback.
        System.setProperty("uxcam.verify.url", backend.verifyUrl())
        val online = verify(verifier, contextBuilder, KEY) as VerifiedSettingsSuccess
        assertTrue(backend.sessions.containsKey(online.verifiedSettings.sessionId))

        // Port 0 lets the system pick a free port, which the URL then reads back from
        // failing.address.
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        failing.createContext("/") { exchange ->
            exchange.sendResponseHeaders(503, -1)
            exchange.close()
        }
        failing.start()
        try {
            System.setProperty("uxcam.verify.url", "http://127.0.0.1:${failing.address.port}/v4/verify")
            val cached = verify(verifier, contextBuilder, KEY) as VerifiedSettingsSuccess
            // A result served from the cache has no session id, since no new session was created
            // on the server.
            assertNull(cached.verifiedSettings.sessionId)
            assertTrue(cached.metadata.isOfflineVerification)
            // The offline limits stored in the cached answer come through in the metadata.
            assertEquals(5, cached.metadata.verifyLimits?.maxOfflineVideos)

            val uncached = verify(verifier, contextBuilder, OTHER_KEY) as VerificationFailure
            assertEquals(ErrorCode.SERVER_ERROR, uncached.reason)
        } finally {
            failing.stop(0)
        }
    }

    /** Keeps what a verify request ended with. */
    private class Outcomes : ApiResponseListener {
        /**
         * Listener methods run on OkHttp's threads, so results go through a blocking queue that
         * the test polls with a timeout.
         */
        val queue = LinkedBlockingQueue<Any>()

        override fun onSuccess(responseJson: JSONObject, startTimeMs: Long, endTimeMs: Long) {
            queue.add(responseJson)
        }

        override fun onHttpError(response: Response) {
            // An HTTP error is recorded as its status code alone.
            queue.add(response.code)
        }

        override fun onNetworkFailure(exception: IOException) {
            queue.add(exception)
        }
    }

    @Test
    fun anUnknownHostIsRetriedOnceAtTheSecondUrl() {
        val outcomes = Outcomes()
        val hasher = VerificationHasher(HttpClientHolder())
        val body = FormBody.Builder().add("appKey", KEY).build()
        // Shared across both onFailure calls: once the callback has retried, the second
        // UnknownHostException is passed to the listener instead of being retried.
        val retried = Ref.BooleanRef()
        val callback = VerifyCallback(retried, backend.verifyUrl(), hasher, body, outcomes)
        // This call is never executed; it only gives onFailure a call to work with.
        val call = hasher.network.client.newCall(Request.Builder().url("http://first.invalid/v4/verify").post(body).build())

        callback.onFailure(call, UnknownHostException("first.invalid"))
        val answer = outcomes.queue.poll(10, TimeUnit.SECONDS) as JSONObject
        assertTrue(backend.sessions.containsKey(answer.getJSONObject("data").getString("sessionId")))

        // An unknown host after the retry is reported, not retried again.
        callback.onFailure(call, UnknownHostException("second"))
        assertTrue(outcomes.queue.poll(1, TimeUnit.SECONDS) is UnknownHostException)
        // Exactly one verification under KEY reached the backend, namely the retry at the second
        // URL.
        assertEquals(1, backend.verifications.count { it["appKey"] == KEY })
    }

    @Test
    fun aConnectionDroppedWhileTheAnswerIsReadIsANetworkFailure() {
        val dropping = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        dropping.createContext("/") { exchange ->
            exchange.requestBody.readAllBytes()
            // 100 bytes announced, 8 sent: closing the exchange drops the connection.
            exchange.sendResponseHeaders(200, 100)
            exchange.responseBody.write("{\"data\":".toByteArray())
            exchange.close()
        }
        dropping.start()
        try {
            val outcomes = Outcomes()
            val hasher = VerificationHasher(HttpClientHolder())
            val body = FormBody.Builder().add("appKey", KEY).build()
            val url = "http://127.0.0.1:${dropping.address.port}/v4/verify"
            hasher.network.client.newCall(Request.Builder().url(url).post(body).build())
                .enqueue(VerifyCallback(Ref.BooleanRef(), null, hasher, body, outcomes))
            // A body cut short ends as an IOException, not as onSuccess with partial JSON and not
            // as onHttpError.
            assertTrue(outcomes.queue.poll(10, TimeUnit.SECONDS) is IOException)
        } finally {
            dropping.stop(0)
        }
    }

    private companion object {
        const val KEY = "verifyrulekey1"
        const val OTHER_KEY = "verifyrulekey2"
    }
}
