/*
 * Turns the outcome of the verification request into a SyncResult passed to the callback. A
 * successful response may trigger a purge of pending sessions and is rejected when its status is
 * false. Otherwise it is parsed into verification, upload and limits data, cached, and delivered.
 * HTTP errors map status codes to error codes, and only 5xx responses try cached settings first.
 * Network failures also try the cache, except DNS failures, which fail without it.
 */
package com.uxcam.internals

import com.uxcam.ErrorFormatter
import com.uxcam.SessionPurger
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.log.Verbose.LogTag.VERIFY
import java.io.IOException
import java.net.UnknownHostException
import okhttp3.Response
import org.json.JSONObject

internal class VerifyResponseHandler(val appKey: String, callback: OnceResumeCallback, val verifier: SessionVerifier, val request: VerificationContext) : ApiResponseListener
{
  // Held as a plain function type; the OnceResumeCallback behind it ignores any call after the
  // first.
  val callback: (SyncResult) -> Unit = callback

  override fun onSuccess(responseJson: JSONObject, startTimeMs: Long, endTimeMs: Long)
  {
    val elapsedMs = endTimeMs - startTimeMs

    try
    {
      // The purge runs before the status check, so it also happens when the response reports
      // status false.
      if (responseJson.optBoolean("purge", false))
      {
        Verbose.i("[VERIFY_SUCCESS] AppKey=${appKey.take(8)} Purge pending sessions", VERIFY)
        SessionPurger.purgePendingSessions()
      }

      // A response without a status field defaults to true and is treated as success.
      val statusOk = responseJson.optBoolean("status", true)
      if (!statusOk)
      {
        Verbose.debugE("[VERIFY_RESPONSE_ERROR] Received response status=false from verification endpoint")
        // The fallback text is used when the error object or its message is absent.
        val errorMsg = responseJson.optJSONObject("error")?.optString("message", "Verification failed with unknown error") ?: "Verification failed with unknown error"
        Verbose.e("[VERIFY_RESPONSE_ERROR] AppKey=${appKey.take(8)} Duration=${elapsedMs}ms Error=$errorMsg Result=FAILURE Retryable=false", VERIFY)
        callback(VerificationFailure(ErrorCode.PRECONDITION_FAILED, errorMsg))
        return
      }

      // 'unknown-session' applies only when 'data' is absent; if 'data' lacks sessionId, org.json
      // optString returns an empty string.
      val sessionId = responseJson.optJSONObject("data")?.optString("sessionId") ?: "unknown-session"
      val verificationResult = SessionVerifier.parseVerification(sessionId, responseJson)
      val uploadResult = SessionVerifier.parseUploadInfo(responseJson)
      val sessionLimits = SessionVerifier.parseSettings(verifier, responseJson, request)

      Verbose.i(
        "[VERIFY_SUCCESS] AppKey=${appKey.take(8)} SessionId=$sessionId Duration=${elapsedMs}ms RecordingEnabled=${verificationResult.recordingEnabled} UploadEnabled=${verificationResult.uploadEnabled} HasUploadTokens=${uploadResult != null} IsOfflineSession=${sessionLimits.isOfflineSession}",
        VERIFY
      )
      Verbose.debugD("[VERIFY_SUCCESS] VideoQuality=${verificationResult.videoQuality} LogLevel=${verificationResult.logLevel}")

      val verifiedResult = VerifiedSettingsSuccess(verificationResult, uploadResult, sessionLimits, responseJson)
      // The result is cached before the callback runs, keyed by this handler's appKey and the
      // parsed sessionId.
      SessionVerifier.cacheVerification(verifier, appKey, sessionId, verifiedResult)

      Verbose.i("[VERIFY_CACHED] SessionId=$sessionId TTL=${sessionLimits.expirationTime}s VerifyLimitsReceived=${sessionLimits.verifyLimits != null}", VERIFY)

      callback(verifiedResult)
    }
    catch (error: Exception)
    {
      // Any exception from parsing or caching is reported as INVALID_RESPONSE with the exception
      // attached.
      Verbose.e("[VERIFY_PARSE_ERROR] AppKey=${appKey.take(8)} Error=${error.javaClass.simpleName} Message=${error.message} Duration=${elapsedMs}ms Result=FAILURE Retryable=false", VERIFY)
      Verbose.debugE(ErrorFormatter.format(error, StringBuilder("[VERIFY_PARSE_ERROR] Failed to parse verification response: ")))
      callback(
        VerificationFailure(
          ErrorCode.INVALID_RESPONSE,
          ErrorFormatter.format(error, StringBuilder("Failed to parse response: ")).toString(),
          exception = error
        )
      )
    }
  }

  override fun onHttpError(response: Response)
  {
    // For example, 401 maps to UNAUTHORIZED, 503 to SERVER_ERROR, and 404 to UNKNOWN.
    val errorCode = when (response.code)
    {
      401, 403 -> ErrorCode.UNAUTHORIZED
      429 -> ErrorCode.RATE_LIMITED
      in 500..599 -> ErrorCode.SERVER_ERROR
      else -> ErrorCode.UNKNOWN
    }
    // Only 401 and 403 are non-retryable; 429, 5xx and any other code, such as 404, are retryable.
    val retryable = response.code != 401 && response.code != 403

    Verbose.e("[VERIFY_HTTP_ERROR] AppKey=${appKey.take(8)} HttpStatus=${response.code} Reason=$errorCode Message=${response.message} Result=FAILURE Retryable=$retryable AttemptingCacheFallback=${errorCode == ErrorCode.SERVER_ERROR}", VERIFY)
    Verbose.debugW("[VERIFY_HTTP_ERROR] HTTP ${response.code} - ${response.message}, Retryable=$retryable")

    // Only server errors try the cache; a non-null cached result replaces the failure, and the
    // return skips the failure callback.
    if (errorCode == ErrorCode.SERVER_ERROR)
    {
      SessionVerifier.loadCachedVerification(verifier, appKey)?.let {
        Verbose.i("[VERIFY_CACHE_FALLBACK] AppKey=${appKey.take(8)} Using cached settings after server error (${response.code})", VERIFY)
        callback(it)
        return
      }
    }

    callback(VerificationFailure(errorCode, "HTTP ${response.code}: ${response.message}", retryable))
  }

  override fun onNetworkFailure(exception: IOException)
  {
    // DNS failures skip the cache fallback, so no offline session is created, and they are marked
    // non-retryable.
    if (exception is UnknownHostException)
    {
      Verbose.e("[VERIFY_DNS_FAILURE] AppKey=${appKey.take(8)} Exception=UnknownHostException Message=${exception.message} SkippingCacheFallback=true Reason=DNS_RESOLUTION_FAILED", VERIFY)
      Verbose.debugW("[VERIFY_DNS_FAILURE] DNS resolution failed - not creating offline session: ${exception.message}")
      callback(VerificationFailure(ErrorCode.NETWORK_ERROR, "DNS resolution failed: ${exception.message}", retryable = false, exception = exception))
      return
    }

    Verbose.e("[VERIFY_NETWORK_EXCEPTION] AppKey=${appKey.take(8)} Exception=${exception.javaClass.simpleName} Message=${exception.message} AttemptingCacheFallback=true", VERIFY)
    Verbose.debugW("[VERIFY_NETWORK_EXCEPTION] Network exception during verification - attempting cache fallback: ${exception.message}")

    // Other IOExceptions use cached settings when present; otherwise they report a retryable
    // NETWORK_ERROR carrying the exception.
    SessionVerifier.loadCachedVerification(verifier, appKey)?.let {
      Verbose.i("[VERIFY_CACHE_FALLBACK] AppKey=${appKey.take(8)} Using cached settings after network exception", VERIFY)
      callback(it)
    } ?: callback(VerificationFailure(ErrorCode.NETWORK_ERROR, exception.message, retryable = true, exception = exception))
  }
}
