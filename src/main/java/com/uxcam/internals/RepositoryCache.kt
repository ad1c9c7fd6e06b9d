/*
 * Decides whether a cached verification response can still be reused by checking that the links it
 * carries have not expired. isCachedResponseValid reads the S3 upload data's signing time and
 * lifetime and, when present, the cancelled-session URL, whose expiry it leaves to
 * isCancelLinkValid. The response counts as valid only when both checks pass, and any parsing
 * failure makes it invalid.
 */
package com.uxcam.internals

import android.content.Context
import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class RepositoryCache(
    val context: Context,
    verificationRequestBody: DeviceMetadata,
    val apiService: VerificationHasher,
    private val verificationAccessToCore: Placeholder,
    val pendingCountsProvider: PendingCounter
) {
    
    /**
     * Starts as the request body's metadata JSON; being a var, it can later be replaced with
     * another response.
     */
    var cachedResponse: JSONObject = verificationRequestBody.metadataJson
    
    fun isCachedResponseValid(response: JSONObject): Boolean {
        return try {
            // Any missing object or key along this path throws, and the catch below turns that
            // into false.
            val s3Data = response.getJSONObject("data").getJSONObject("s3").getJSONObject("data")
            val dateStr = s3Data.getJSONObject("body").getString("X-Amz-Date")
            val expiresIn = s3Data.getJSONObject("body").getLong("X-Amz-Expires")

            // The 'Z' is a quoted literal, so no zone is read from the text; setting UTC makes the
            // digits count as UTC time.
            val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val parsedDate = sdf.parse(dateStr)

            // The link counts as expired 900 seconds before its stated expiry
            val isS3LinkValid = if (parsedDate == null) {
                false
            } else {
                // Example: with X-Amz-Expires 3600, the link stops counting as valid 2700 seconds
                // after the signing time.
                val expiryDate = Date((expiresIn - 900) * 1000 + parsedDate.time)
                Date().before(expiryDate)
            }

            // optString yields an empty string when the key is absent, so a response without this
            // URL passes the cancel-link check.
            val cancelledSessionUrl = response.getJSONObject("data").optString("cancelledSessionUrl")
            val isCancelLinkValid = if (cancelledSessionUrl.isNotEmpty()) {
                isCancelLinkValid(cancelledSessionUrl)
            } else {
                true
            }

            val isValid = isS3LinkValid && isCancelLinkValid
            
            if (!isValid) {
                Verbose.w(
                    "[REPO_CACHE_INVALID] S3LinkValid=$isS3LinkValid CancelLinkValid=$isCancelLinkValid Reason=LinksExpired",
                    Verbose.LogTag.VERIFY
                )
                Verbose.debugD(
                    "[REPO_CACHE_INVALID] S3 link valid: $isS3LinkValid, Cancel link valid: $isCancelLinkValid"
                )
            }

            isValid
        } catch (e: Exception) {
            Verbose.w(
                ErrorFormatter.format(
                    e,
                    StringBuilder("[REPO_CACHE_VALIDATION_ERROR] Error=")
                        .append(e::class.java.simpleName)
                        .append(" Message=")
                ),
                Verbose.LogTag.VERIFY
            )
            Verbose.debugW(
                ErrorFormatter.format(
                    e,
                    StringBuilder("[REPO_CACHE_VALIDATION_ERROR] Failed to validate cached response: ")
                )
            )
            false
        }
    }

    fun isCancelLinkValid(cancelLink: String): Boolean {
        return try {
            // A URL with no query, or a parameter without '=', throws and returns false through
            // the catch; with repeated keys, toMap keeps the last value.
            val timestamp = URL(cancelLink).query
                .split("&")
                .map { param ->
                    param.split("=").let { it[0] to it[1] }
                }
                .toMap()["expiresOn"]

            // expiresOn is compared in whole seconds with the current time; a missing or
            // non-numeric value yields false.
            timestamp?.toLongOrNull()?.let { expiresOnSeconds ->
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) < expiresOnSeconds
            } ?: false
        } catch (e: Exception) {
            false
        }
    }
}
