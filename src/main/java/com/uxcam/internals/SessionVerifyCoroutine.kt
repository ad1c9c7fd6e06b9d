/*
 * Verifies an app key with the backend inside a coroutine and returns a SyncResult. If the context
 * reports no network, it returns the stored verification or a failure. Otherwise it suspends on a
 * callback-driven flow. That flow first tries a stored per-session response, then posts a form
 * request through OkHttp. Any VerificationFailure that is not a precondition failure is swapped
 * for the stored verification when one exists. One AtomicBoolean is shared by the once-only resume
 * callback and the cancellation hook.
 */
package com.uxcam.internals

import android.content.Context
import com.uxcam.ErrorFormatter
import com.uxcam.UXCam
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Connectivity
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.FormBody
import okhttp3.Request
import okio.Buffer
import org.json.JSONObject

/**
 * Holds the inputs for one verification attempt; run is the entry point, and the verifier supplies
 * the repository, its cache and the stored fallback result.
 */
internal class SessionVerifyCoroutine(
    private val verificationContext: VerificationContext,
    private val appKey: String,
    private val verifier: SessionVerifier
) {

    /**
     * Returns either the early offline result or the result delivered through
     * VerifyResponseHandler, always passed through resultOrFallback except on the disconnected
     * path, which returns directly.
     */
    suspend fun run(): SyncResult {
        val sessionInfo = verificationContext.sessionInfo

        // Determine verification stage and mode
        val sessionStage = sessionInfo?.sessionStage ?: SessionStage.NEW
        // A null sessionInfo counts as NEW, so only an explicit REVERIFY stage yields "reverify".
        val stageTag = if (sessionStage == SessionStage.REVERIFY) "reverify" else "new"
        // The mode is "offline" only when needsReverify returns true; a null sessionInfo gives
        // "online".
        val mode = if (sessionInfo?.needsReverify() == true) "offline" else "online"
        val sessionId = sessionInfo?.backendSessionId ?: "N/A"

        // [VERIFY_START] - Clear tag for verification workflow start
        Verbose.i(
            "[VERIFY_START]" +
                    " AppKey=${appKey.take(8)}" +
                    " SessionStage=$stageTag" +
                    " SessionMode=$mode" +
                    " SessionId=$sessionId" +
                    " ForceRefresh=${verificationContext.forceRefresh}" +
                    " NetworkStatus=${verificationContext.networkStatus}",
            Verbose.LogTag.VERIFY
        )

        // Detailed context info
        val pendingCounts = verificationContext.pendingCounts
        // Null pending counts are logged as 0 for each category.
        Verbose.debugD(
            "[VERIFY_CONTEXT]" +
                    " Environment=${verificationContext.environment.name}" +
                    " PendingSessions=${pendingCounts?.sessions ?: 0}" +
                    " PendingVideos=${pendingCounts?.videos ?: 0}" +
                    " PendingDebugLogs=${pendingCounts?.debugLogs ?: 0}"
        )

        // Check network status
        if (verificationContext.networkStatus == NetworkStatus.DISCONNECTED) {
            // [VERIFY_NETWORK_ERROR] - Network failure during verification
            Verbose.e(
                "[VERIFY_NETWORK_ERROR]" +
                        " AppKey=${appKey.take(8)}" +
                        " SessionStage=$stageTag" +
                        " SessionMode=$mode" +
                        " SessionId=$sessionId" +
                        " NetworkStatus=DISCONNECTED" +
                        " AttemptingCacheFallback=true",
                Verbose.LogTag.VERIFY
            )
            Verbose.debugW("[VERIFY_NETWORK_ERROR] Network disconnected - attempting cache fallback")
            // Return cached if available, otherwise error
            val cached = SessionVerifier.loadCachedVerification(verifier, appKey)
            // This early return skips onVerificationStart and the network call entirely, and it
            // does not go through resultOrFallback.
            return cached ?: VerificationFailure(
                reason = ErrorCode.NETWORK_ERROR,
                message = "No network connectivity and no cached settings available"
            )
        }

        // Execute verification directly with callback handling
        return suspendCancellableCoroutine<SyncResult> { cont ->
            val completed = AtomicBoolean(false)
            // The same flag is set by the cancellation hook below, so both share one view of
            // whether the continuation is finished.
            val resume = OnceResumeCallback(completed, cont)
            try {
                // This runs before any stored-response lookup, so it is called for cache hits as
                // well as network calls.
                verifier.repositoryLazy.value.onVerificationStart(appKey)
            } catch (e: Throwable) {
                // Failures here do not stop the verification
            }
            // Every outcome below, whether a stored response, a connectivity failure or the HTTP
            // result, is reported through this handler, which holds the once-only resume.
            val callback = VerifyResponseHandler(appKey, resume, verifier, verificationContext)

            // The label lets each branch end with return@verification, which leaves only this
            // block, so the cancellation hook below is still registered.
            run verification@{
                // On re-verification for an offline stored session, we need to send the
                // complete set of parameters we originally had. So, let us load the original
                // parameters from preferences.
                var cachedResponse: JSONObject? = null
                val oldSessionId = sessionInfo?.backendSessionId
                // False only for REVERIFY sessions; in this method it appears only in the log line
                // below.
                val sendDebugLog = sessionInfo?.sessionStage != SessionStage.REVERIFY

                // Determine verification type and session info for logging
                val verificationType = if (oldSessionId != null && oldSessionId.isNotEmpty()) "offline_session" else "new_session"
                val loggedSessionId = oldSessionId ?: "N/A"

                // [REPO_VERIFY_START] - Repository layer verification start
                Verbose.i(
                    "[REPO_VERIFY_START]" +
                            " AppKey=${appKey.take(8)}" +
                            " Type=$verificationType" +
                            " SessionId=$loggedSessionId" +
                            " SendDebugLog=$sendDebugLog",
                    Verbose.LogTag.VERIFY
                )

                // Check for cached response only if we have an old session ID
                val repositoryCache = verifier.repositoryLazy.value.repositoryCache
                // Cached responses are stored per session under "verification_response_<id>" in
                // private preferences.
                if (oldSessionId != null) {
                    val ctx = repositoryCache.context
                    val prefs = ctx?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                    // When no preferences object exists, or no entry is stored, the isNullOrEmpty
                    // guard skips parsing and cachedResponse stays null.
                    val cachedResponseString =
                        if (prefs == null) "" else prefs.getString("verification_response_$oldSessionId", null)
                    if (!cachedResponseString.isNullOrEmpty()) {
                        try {
                            val obj = JSONObject(cachedResponseString)
                            // A stored response that parses but fails the cache's validity check
                            // is ignored, leading to a network verification.
                            if (repositoryCache.isCachedResponseValid(obj)) {
                                cachedResponse = obj
                            }
                        } catch (e: Exception) {
                            // Parse errors are logged only; the flow continues to the network
                            // path.
                            Verbose.debugW(ErrorFormatter.format(e, StringBuilder("Failed to parse cached response: ")))
                        }
                    }
                }

                if (cachedResponse != null) {
                    // [REPO_CACHE_HIT] - Cache hit
                    Verbose.i(
                        "[REPO_CACHE_HIT]" +
                                " SessionId=$oldSessionId" +
                                " Type=$verificationType" +
                                " Source=PreferenceHelper",
                        Verbose.LogTag.VERIFY
                    )
                    Verbose.debugD("[REPO_CACHE_HIT] Using cached verification response, bypassing network call")
                    // Use cached response as if it came from the network
                    callback.onSuccess(cachedResponse, 0, 0)
                    return@verification
                }

                // [REPO_CACHE_MISS] - Cache miss
                if (oldSessionId != null) {
                    Verbose.i(
                        "[REPO_CACHE_MISS]" +
                                " SessionId=$oldSessionId" +
                                " Proceeding with network verification",
                        Verbose.LogTag.VERIFY
                    )
                }

                // requireNotNull throws if the cache holds no context; the stored-response lookup
                // above only skips preferences in that case.
                val context = requireNotNull(repositoryCache.context)
                if (!Connectivity.isConnected(context, true)) {
                    // A device-level connectivity check, separate from the networkStatus check
                    // done before suspending.
                    EventLogger.logEvent("could not start verification: no internet", null)

                    // [REPO_NETWORK_ERROR] - Network error during verification
                    Verbose.e(
                        "[REPO_NETWORK_ERROR]" +
                                " AppKey=${appKey.take(8)}" +
                                " Type=$verificationType" +
                                " SessionId=$loggedSessionId" +
                                " Error=NoInternetConnection" +
                                " Result=FAILURE",
                        Verbose.LogTag.VERIFY
                    )
                    Verbose.debugW("[REPO_NETWORK_ERROR] No internet connection, aborting verification")

                    // The failure is wrapped as an IOException so it follows the same handler path
                    // as a failed HTTP call.
                    callback.onNetworkFailure(IOException("No internet connection"))
                    return@verification
                }

                // Update appKey and pending counts
                repositoryCache.cachedResponse.put("appKey", appKey)
                val pendingCountProvider = repositoryCache.pendingCountsProvider
                // refresh is called before each count is read, so each value comes from a fresh
                // refresh.
                pendingCountProvider.refresh()
                val pendingSessions = pendingCountProvider.sessions
                pendingCountProvider.refresh()
                val pendingVideos = pendingCountProvider.videos
                pendingCountProvider.refresh()
                val pendingDebugLogs = pendingCountProvider.debugLogs
                // The destructuring binds only the session and video counts, which are written
                // into the request parameters next.
                val (sessionsPendingOnDevice, videosPendingOnDevice) =
                    Triple(pendingSessions, pendingVideos, pendingDebugLogs)
                repositoryCache.cachedResponse.put("sessionsPendingOnDevice", sessionsPendingOnDevice)
                repositoryCache.cachedResponse.put("videosPendingOnDevice", videosPendingOnDevice)

                // Prepare form parameters
                val requestBodyBuilder = FormBody.Builder()
                // For a stored session, the backend id is sent as its own form field in addition
                // to the parameters below.
                if (oldSessionId != null) {
                    requestBodyBuilder.add("sessionId", oldSessionId)

                    // Load previously saved verification parameters for offline sessions
                    val prefs = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                    // Parameters saved under the bare session id are loaded; a missing entry or a
                    // parse error both yield an empty object.
                    cachedResponse = try {
                        val cachedParamsString = prefs?.getString(oldSessionId, null) ?: ""
                        if (cachedParamsString.isNotEmpty()) JSONObject(cachedParamsString) else JSONObject()
                    } catch (e: Exception) {
                        Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to get cached params: ")))
                        JSONObject()
                    }

                    // Example: stored parameters with 5 keys replace the cache's parameter object,
                    // and a missing entry keeps the current one.
                    val hasCachedParams = cachedResponse.length() > 0
                    // Only override if cache has entries; otherwise keep current cachedResponse (initial params)
                    if (hasCachedParams) {
                        // After this swap, the appKey and pending counts written above stay on the
                        // replaced object, so only what the stored set holds is sent.
                        repositoryCache.cachedResponse = cachedResponse
                    }

                    // [REPO_REVERIFY] - Repository layer re-verification flow
                    Verbose.i(
                        "[REPO_REVERIFY]" +
                                " SessionId=$oldSessionId" +
                                " HasCachedParams=$hasCachedParams" +
                                " ParamCount=${repositoryCache.cachedResponse.length()}",
                        Verbose.LogTag.VERIFY
                    )
                    Verbose.debugD("[REPO_REVERIFY] Re-verification for offline session")
                } else {
                    // [REPO_NEW_SESSION] - Repository layer new session
                    Verbose.debugI(
                        "[REPO_NEW_SESSION]" +
                                " ParamCount=${repositoryCache.cachedResponse.length()}",
                        Verbose.LogTag.VERIFY
                    )
                    Verbose.debugD("[REPO_NEW_SESSION] New session verification")
                }

                // Add all cached response parameters to request body
                val cachedKeys = repositoryCache.cachedResponse.keys()
                // Every parameter becomes a form field via toString, so nested JSON values are
                // sent as their string form.
                while (cachedKeys.hasNext()) {
                    val key = cachedKeys.next()
                    requestBodyBuilder.add(key, repositoryCache.cachedResponse.get(key).toString())
                }

                // [REPO_API_CALL] - API call initiation
                val sessionPending = repositoryCache.cachedResponse.optInt("sessionsPendingOnDevice", 0)
                val videoPending = repositoryCache.cachedResponse.optInt("videosPendingOnDevice", 0)
                val telemetryParams = HashMap<String, String>()
                telemetryParams["oldSessionId"] = oldSessionId ?: "null"
                telemetryParams["appKey"] = appKey
                // This count comes from UXCam.pendingUploads, not from the pending-count provider
                // used above.
                telemetryParams["pendingSessionCount"] = UXCam.pendingUploads().toString()
                EventLogger.logEvent("verificationStarted", telemetryParams)
                Verbose.debugI(
                    "[REPO_API_CALL]" +
                            " AppKey=${appKey.take(8)}" +
                            " Type=$verificationType" +
                            " SessionId=$loggedSessionId" +
                            " PendingSessions=$sessionPending" +
                            " PendingVideos=$videoPending",
                    Verbose.LogTag.VERIFY
                )

                val retrofit = repositoryCache.apiService
                try {
                    // The first URL is used for the request here; the second goes only to
                    // VerifyCallback.
                    val (physicalUrl, urlReadyToCallBySdk) = VerificationHasher.hashPair(appKey)
                    val requestBody = requestBodyBuilder.build()

                    try {
                        // Lightweight structured debug log for outgoing verification request
                        // Keep parsing logic guarded to avoid throwing errors
                        val sb = StringBuilder()
                        // Rebuilds the form as name=value pairs joined by '&' for the log; any
                        // error here is swallowed.
                        for (i in 0 until requestBody.size) {
                            if (i > 0) sb.append('&')
                            val name = requestBody.name(i)
                            val value = requestBody.value(i)
                            // The app key is shortened like in every other log line
                            sb.append(name).append('=').append(if (name == "appKey") value.take(8) else value)
                        }
                        Verbose.i("Verification request -> url: $physicalUrl, body: $sb", Verbose.LogTag.VERIFY)
                    } catch (e: Throwable) {
                        // Non-fatal; logging must not impact flow
                    }

                    // A fresh BooleanRef, starting false, passed to VerifyCallback together with
                    // the alternate URL, API service and the same body.
                    val callbackHelper = Ref.BooleanRef()
                    val okCallback = VerifyCallback(callbackHelper, urlReadyToCallBySdk, retrofit, requestBody, callback)
                    val api = retrofit.network
                    val client = api.client

                    // The header is set explicitly next to the form body's own media type.
                    val request = Request.Builder()
                        .url(physicalUrl)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .post(requestBody)
                        .build()

                    // Writes the request body into a buffer that is not used afterwards
                    val debugBuffer = Buffer()
                    request.body?.writeTo(debugBuffer)

                    // enqueue returns at once; the coroutine stays suspended until VerifyCallback
                    // hands the outcome to the response handler.
                    client.newCall(request).enqueue(okCallback)
                } catch (e: Exception) {
                    // Any exception from hashing, building the body or creating and enqueuing the
                    // call becomes a network failure through the handler.
                    callback.onNetworkFailure(IOException(e))
                }
            }

            // Cancellation only sets the shared flag; it does not cancel the enqueued OkHttp call.
            cont.invokeOnCancellation {
                completed.set(true)
            }
        }.let { result -> resultOrFallback(result) }
    }

    /**
     * Example: a NETWORK_ERROR failure returns the stored verification if one loads, else the
     * original failure; any result that is not a VerificationFailure passes through unchanged.
     */
    private suspend fun resultOrFallback(result: SyncResult): SyncResult {
        if (result !is VerifiedSettingsSuccess && result is VerificationFailure) {
            // On network failure (or non-success), fallback to cached verification
            // No cached fallback for pre-call precondition failure
            return if (result.reason == ErrorCode.PRECONDITION_FAILED) {
                // PRECONDITION_FAILED is returned as is, with no stored fallback attempted.
                result
            } else {
                val cached = SessionVerifier.loadCachedVerification(verifier, appKey)
                if (cached != null) {
                    // [VERIFY_CACHE_FALLBACK] - Using cached settings after failure
                    Verbose.i(
                        "[VERIFY_CACHE_FALLBACK]" +
                                " AppKey=${appKey.take(8)}" +
                                " Using cached settings after failure",
                        Verbose.LogTag.VERIFY
                    )
                    cached
                } else result
            }
        } else {
            return result
        }
    }

}
