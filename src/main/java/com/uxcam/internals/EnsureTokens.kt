/*
 * Returns verified settings for a session, using a cached payload whose upload info has not
 * expired and otherwise falling back to SessionVerifier.reverifyTokens. The cache lookup becomes
 * one of three outcomes: success, failure with a reason, or cache miss. Only success returns
 * early. A failure logs its reason before re-verifying, and a miss re-verifies directly.
 */
package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.log.Verbose.LogTag.VERIFY

internal suspend fun ensureTokens(verifier: SessionVerifier, sessionId: String, appKey: String): SyncResult?
{
  Verbose.debugI("[ENSURE_TOKENS_START] SessionId=$sessionId AppKey=${appKey.take(8)}", VERIFY)

  // The key is the prefix plus sessionId.hashCode(), so two session IDs with equal hash codes read
  // the same entry. A missing string yields null and so a cache miss.
  val cached = verifier.verificationCache.store.getString("verification_cache_session_${sessionId.hashCode()}")
    ?.let { PayloadRecordParser.parsePayload(it) }

  // Any exception thrown while reading the cached payload is caught and becomes a failure with
  // reason PARSE_ERROR plus its message, so re-verification still runs.
  val validationResult = cached?.let { entry ->
    runCatching {
      val uploadInfo = SessionVerifier.parseUploadInfo(entry.payload)
      when
      {
        // The comparison is inclusive: an expiresAt equal to the current time already counts as
        // EXPIRED.
        uploadInfo == null || uploadInfo.expiresAt <= System.currentTimeMillis() ->
        {
          val status = when
          {
            uploadInfo == null -> "MISSING"
            uploadInfo.expiresAt <= System.currentTimeMillis() -> "EXPIRED"
            else -> "INVALID"
          }
          // This is null when upload info is missing; for an expiresAt 1000 ms in the past it is
          // 1000.
          val expiredBy = uploadInfo?.let { System.currentTimeMillis() - it.expiresAt }
          Verbose.i("[ENSURE_TOKENS_CACHE_INVALID] SessionId=$sessionId TokenStatus=$status ExpiredBy=${expiredBy}ms", VERIFY)
          VerifyOutcomeFailure(status)
        }

        else ->
        {
          Verbose.debugI(
            "[ENSURE_TOKENS_CACHE_VALID] SessionId=$sessionId ExpiresIn=${uploadInfo.expiresAt - System.currentTimeMillis()}ms",
            VERIFY
          )
          // A cache hit is marked isOfflineSession = true and keeps the raw cached payload
          // alongside the parsed verification and upload info.
          VerifyOutcomeSuccess(
            VerifiedSettingsSuccess(
              SessionVerifier.parseVerification(sessionId, entry.payload),
              uploadInfo,
              SessionLimits(isOfflineSession = true),
              entry.payload
            )
          )
        }
      }
    }.getOrElse { error ->
      Verbose.w(
        "[ENSURE_TOKENS_CACHE_ERROR] SessionId=" +
        sessionId +
        " Error=" +
        error.javaClass.simpleName +
        " Message=" +
        error.message,
        VERIFY
      )
      Verbose.debugW("[ENSURE_TOKENS_CACHE_ERROR] Failed to validate cached tokens: ${error.message}")
      VerifyOutcomeFailure("PARSE_ERROR: ${error.message}")
    }
  } ?: run {
    Verbose.w("[ENSURE_TOKENS_CACHE_MISS] SessionId=$sessionId Reason=NO_CACHE_ENTRY", VERIFY)
    Verbose.debugW("[ENSURE_TOKENS_CACHE_MISS] Cache entry missing for sessionId=$sessionId")
    // With no entry the result is VerifyOutcomeCacheMiss, which goes straight to re-verification without
    // the expired log.
    VerifyOutcomeCacheMiss.INSTANCE
  }

  when (validationResult)
  {
    is VerifyOutcomeSuccess ->
    {
      Verbose.debugI("[ENSURE_TOKENS_CACHE_HIT] SessionId=$sessionId Result=SUCCESS", VERIFY)
      return validationResult.settings
    }

    is VerifyOutcomeFailure ->
    {
      Verbose.i("[ENSURE_TOKENS_EXPIRED] Tokens are ${validationResult.reason} for sessionId=$sessionId, re-verifying", VERIFY)
    }

    VerifyOutcomeCacheMiss.INSTANCE ->
    {}
  }

  return SessionVerifier.reverifyTokens(verifier, sessionId, appKey)
}
