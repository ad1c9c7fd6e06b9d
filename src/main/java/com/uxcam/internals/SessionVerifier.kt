/*
 * Verifies sessions with the backend and turns the JSON it returns into settings, limits and
 * upload-token expiry. The instance only holds dependencies, and each companion function takes the
 * verifier as an argument. reverifyTokens builds a NEW-stage request, runs verify on the IO
 * dispatcher and logs the outcome. cacheVerification writes the raw response under an app-key
 * entry and a session-id entry, while loadCachedVerification reads back only the app-key entry to
 * build an offline result. The parse functions read one response shape: a "data" object with
 * optional "settings" and "s3" children, plus a top-level "verifyLimits" object.
 */
package com.uxcam.internals

import android.content.Context
import com.uxcam.screenaction.log.Verbose
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Handles verification of sessions with the backend. This class is responsible for:
 * - Re-verifying sessions to obtain fresh upload tokens
 * - Parsing S3 upload token expiry and session limits from verification responses
 * - Caching verification results and falling back to the cached result
 */
internal class SessionVerifier(
    val context: Context,
    val uxConfigRepository: UXConfigHolder,
    val defaultEnvironmentProvider: EnvironmentProvider,
    val apiServiceProvider: ApiServiceProvider,
    val requestBuilder: RequestBuilder,
    val verificationCache: PayloadRecordParser,
    val contextBuilder: SessionContextBuilder,
) {

    /**
     * Convenience constructor with default dependencies.
     */
    constructor(context: Context,
                uxConfigRepository: UXConfigHolder,
                defaultEnvironmentProvider: EnvironmentProvider,
                verificationCache: PayloadRecordParser = PayloadRecordParser(context),
                contextBuilder: SessionContextBuilder) : this(
        context,
        uxConfigRepository,
        defaultEnvironmentProvider,
        ApiServiceProvider(),
        AppInfoPayloadBuilder(context, defaultEnvironmentProvider, uxConfigRepository),
        verificationCache,
        contextBuilder)

    /**
     * apiServiceProvider.create(context) runs only the first time value is read, and that instance
     * is reused afterwards.
     */
    val repositoryLazy = lazy { apiServiceProvider.create(context) }

    /** Verifies the app key for the request's session with the backend (SessionVerifyCoroutine). */
    suspend fun verify(request: VerificationContext, appKey: String): SyncResult =
        SessionVerifyCoroutine(request, appKey, this).run()

    companion object {

        // Always starts from SessionStage.NEW with the given sessionId, whatever stage the session
        // was in before. The result is returned unchanged: the also block only logs, and result
        // types other than the two matched ones produce no log.
        suspend fun reverifyTokens(
            verifier: SessionVerifier, sessionId: String, appKey: String
        ): SyncResult {
            // ALWAYS use SessionVerifyStateCreator.NEW for re-verification to get fresh tokens
            val verifyState =
                SessionInfo(
                    backendSessionId = sessionId,
                    sessionStage = SessionStage.NEW,
                )
            // Only the first eight characters of the app key are logged, and IsOfflineSession
            // reports needsReverify() of the state built just above.
            Verbose.i(
                "[ENSURE_TOKENS_REVERIFY] " +
                        "SessionId=$sessionId AppKey=${appKey.take(8)} " +
                        "ForceRefresh=true IsOfflineSession=${verifyState.needsReverify()}",
                Verbose.LogTag.VERIFY)

            // The contextBuilder turns the bare session state into the VerificationContext that
            // verify expects.
            val verifyContext = verifier.contextBuilder.createStageRequest(verifyState)

            // Suspends the caller while the network verification runs on the IO dispatcher.
            return withContext(Dispatchers.IO) {
                    verifier.verify(verifyContext, appKey)
                }
                .also { result ->
                    when (result) {
                        is VerifiedSettingsSuccess -> {
                            // A success without upload tokens still takes this branch, and only
                            // HasTokens=false shows the difference.
                            Verbose.i(
                                "[ENSURE_TOKENS_REVERIFY_SUCCESS] " +
                                        "SessionId=$sessionId HasTokens=${result.uploadTokens != null}",
                                Verbose.LogTag.VERIFY)
                        }
                        is VerificationFailure -> {
                            Verbose.e(
                                "[ENSURE_TOKENS_REVERIFY_FAILED] " +
                                        "SessionId=$sessionId Reason=${result.reason} " +
                                        "Message=${result.message} Retryable=${result.retryable}",
                                Verbose.LogTag.VERIFY)
                            // The same failure is also sent through debugE, so it appears in both
                            // log paths.
                            Verbose.debugE(
                                "[ENSURE_TOKENS_REVERIFY_FAILED] Re-verification failed for sessionId=$sessionId: ${result.message}"
                            )
                        }
                    }
                }
        }

        // Writes nothing unless the result carries a rawResponse. Keys are built from hashCode, so
        // two app keys or session ids with equal hashes share one slot, and each call overwrites
        // the previous entry.
        fun cacheVerification(
            verifier: SessionVerifier,
            appKey: String,
            sessionId: String,
            result: VerifiedSettingsSuccess
        ) {
            result.rawResponse?.let { rawResponse ->
                val timestamp = System.currentTimeMillis()
                verifier.verificationCache.store.putString(
                    "verification_cache_app_${appKey.hashCode()}",
                    JSONObject().apply {
                        put("payload", rawResponse)
                        put("created_at", timestamp)
                    }.toString())
                // The session entry is skipped for an empty id and for the literal
                // "unknown-session".
                if (sessionId.isNotEmpty() && sessionId != "unknown-session") {
                    verifier.verificationCache.store.putString(
                        "verification_cache_session_${sessionId.hashCode()}",
                        JSONObject().apply {
                            put("payload", rawResponse)
                            put("created_at", timestamp)
                        }.toString())
                }
            }
        }

        // Returns null on a cache miss and on any exception thrown while building the result.
        fun loadCachedVerification(verifier: SessionVerifier, appKey: String): VerifiedSettingsSuccess? {
            val cacheResult =
                verifier.verificationCache.store
                    .getString("verification_cache_app_${appKey.hashCode()}")
                    ?.let { PayloadRecordParser.parsePayload(it) }

            if (cacheResult == null) {
                Verbose.w(
                    "[CACHE_FALLBACK_MISS] AppKey=${appKey.take(8)} NoCache=true",
                    Verbose.LogTag.VERIFY)
                return null
            }

            return runCatching {
                    // A null session id is passed, and the copy below also clears sessionId, so a
                    // cached result never carries a session.
                    val verifiedSettings = parseVerification(null, cacheResult.payload)
                    val maxOfflineVideos = cacheResult.payload
                        .optJSONObject("data")
                        ?.optJSONObject("settings")
                        ?.optInt("maxOfflineVideos")
                    // Top-level limits win only when greater than zero. For example,
                    // {"maxPendingSessions":0,"maxOfflineVideos":0} with
                    // settings.maxOfflineVideos=5 gives maxPendingSessions=null and
                    // maxOfflineVideos=5. When settings exists but lacks the key, optInt yields 0
                    // instead of null.
                    val verifyLimits = cacheResult.payload.optJSONObject("verifyLimits")?.let { limitsJson ->
                        VerifyLimits(
                            maxPendingSessions =
                            limitsJson.optInt("maxPendingSessions").takeIf { it > 0 },
                            maxOfflineVideos =
                            limitsJson.optInt("maxOfflineVideos").takeIf { it > 0 }
                                ?: maxOfflineVideos)
                    } ?: VerifyLimits(maxOfflineVideos = maxOfflineVideos)

                    val cacheAge = System.currentTimeMillis() - cacheResult.createdAt
                    Verbose.i(
                        "[CACHE_FALLBACK_SUCCESS] AppKey=${appKey.take(8)} " +
                                "RecordingEnabled=${verifiedSettings.recordingEnabled} " +
                                "UploadEnabled=${verifiedSettings.uploadEnabled} " +
                                "MaxOfflineVideos=${verifyLimits.maxOfflineVideos} " +
                                "SessionIdCleared=true " +
                                "CacheAge=${cacheAge}ms",
                        Verbose.LogTag.VERIFY)

                    // Upload tokens are dropped and both offline flags are set. rawResponse is
                    // null, so passing this result to cacheVerification writes nothing and cannot
                    // refresh the stored timestamp.
                    VerifiedSettingsSuccess(
                        verifiedSettings = verifiedSettings.copy(sessionId = null),
                        uploadTokens = null,
                        metadata =
                        SessionLimits(
                            verifyLimits = verifyLimits,
                            isOfflineSession = true,
                            isOfflineVerification = true),
                        rawResponse = null)
                }
                .getOrElse { error ->
                    Verbose.e(
                        "[CACHE_FALLBACK_ERROR] AppKey=${appKey.take(8)} " +
                                "Error=${error.javaClass.simpleName} Message=${error.message}",
                        Verbose.LogTag.VERIFY)
                    Verbose.debugE(
                        "[CACHE_FALLBACK_ERROR] Failed to extract cached settings: ${error.message}")
                    null
                }
        }

        // Reads limits with the same precedence as loadCachedVerification. expirationTime is
        // always 900, and isOfflineSession is false when the context has no sessionInfo.
        fun parseSettings(
            verifier: SessionVerifier, json: JSONObject, verifyContext: VerificationContext
        ): SessionLimits {

            val data = json.optJSONObject("data")
            val settings = data?.optJSONObject("settings")

            // Extract verifyLimits from top level
            val verifyLimits =
                json.optJSONObject("verifyLimits")?.let { limitsJson ->
                    VerifyLimits(
                        maxPendingSessions =
                        limitsJson.optInt("maxPendingSessions").takeIf { it > 0 },
                        maxOfflineVideos =
                        limitsJson.optInt("maxOfflineVideos").takeIf { it > 0 }
                            ?: settings?.optInt("maxOfflineVideos"))
                }
                    ?: VerifyLimits(maxOfflineVideos = settings?.optInt("maxOfflineVideos"))

            return SessionLimits(
                verificationTime = System.currentTimeMillis(),
                expirationTime = 900L,
                verifyLimits = verifyLimits,
                isOfflineSession = verifyContext.sessionInfo?.needsReverify() ?: false)
        }

        fun parseVerification(sessionId: String?, json: JSONObject): VerifiedSettings {
            // A missing "data" object becomes an empty one, so every field falls back to its
            // default: recording and upload enabled, videoQuality 3, logLevel 4.
            val data = json.optJSONObject("data") ?: JSONObject()
            // Without a nested "settings" object, videoQuality is read from "data" itself.
            // recordingEnabled, uploadEnabled and logLevel are always read from "data".
            val settings = data.optJSONObject("settings") ?: data

            return VerifiedSettings(
                sessionId = sessionId,
                recordingEnabled = data.optBoolean("recordingEnabled", true),
                uploadEnabled = data.optBoolean("uploadEnabled", true),
                videoQuality = settings.optInt("videoQuality", 3),
                logLevel = data.optInt("logLevel", 4),
                rawSettings = json)
        }

        fun parseUploadInfo(json: JSONObject): UploadTokens? {
            val data = json.optJSONObject("data")
            // Returns null unless the whole path data.s3.data.body holds an object.
            val s3 = data?.optJSONObject("s3")?.optJSONObject("data")?.optJSONObject("body") ?: return null
            val dateStr = s3.optString("X-Amz-Date")
            // X-Amz-Expires is in seconds and defaults to 3600 when absent.
            var expiresInValue = s3.optLong("X-Amz-Expires", 3600L)
            val safetyBufferSeconds = 900L // 15 minutes

            // Subtract the safety buffer only when the tokens outlive it
            if (expiresInValue > safetyBufferSeconds) {
                // Expiry is pulled in by 15 minutes only when the tokens last longer than that.
                // For example, 3600 becomes 2700, while 900 and 600 stay unchanged.
                expiresInValue -= safetyBufferSeconds
            }

            val amzDate =
                try {
                    // The pattern is the compact UTC timestamp used in AWS signatures and is
                    // parsed in UTC. A parse failure or a null result falls back to the current
                    // time.
                    SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }
                        .parse(dateStr)?.time ?: System.currentTimeMillis()
                } catch (e: Exception) {
                    System.currentTimeMillis()
                }

            // Seconds are converted to milliseconds. With the default 3600, expiresAt is amzDate +
            // 2,700,000.
            val expiresAt = amzDate + expiresInValue * 1000L

            // cancelUrl comes from data.cancelledSessionUrl, beside "s3" rather than inside the
            // signed body.
            return UploadTokens(
                expiresAt = expiresAt,
                cancelUrl = data?.optString("cancelledSessionUrl"))
        }
    }

}
