/*
 * Cancels a session on the backend using a cancel URL stored in that session's cached verification
 * response in UXCamPreferences. cancelSession looks the URL up first and gives up at once when
 * none is found; otherwise it runs the request through retryWithBackoff. Every Exception is
 * returned as a failed Result rather than thrown. buildCancelBody merges stored params from the
 * same preferences file with device and SDK fields into a JSON body.
 */
package com.uxcam.internals

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.utils.DeviceInfo
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class SessionCanceller(val context: Context) {
    
    /**
     * A missing URL, a retry run that gives up and any other Exception all come back as
     * Result.failure; only the last two are logged here.
     */
    suspend fun cancelSession(sessionId: String, reason: CancelReason): Result<Unit> {
        return try {
            // Get cancel URL from cached verification response
            val cancelUrl = getCachedCancelUrl(sessionId)
            if (cancelUrl == null) {
                return Result.failure(Exception("No cancel URL found for session $sessionId"))
            }

            // A new CancelRequestLambda is created for each attempt.
            retryWithBackoff {
                CancelRequestLambda(this@SessionCanceller, sessionId, reason, cancelUrl).invoke()
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Verbose.e("Cancel session failed: ${e.message}", Verbose.LogTag.SESSION_UPLOAD)
            Result.failure(e)
        }
    }

    fun getCachedCancelUrl(sessionId: String): String? {
        val sharedPref: SharedPreferences? =
            context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
        return try {
            val cachedResponse = sharedPref?.getString("verification_response_$sessionId", null)
            if (cachedResponse.isNullOrEmpty()) {
                Verbose.w("No cached verification response for session $sessionId", Verbose.LogTag.SESSION_UPLOAD)
                return null
            }
            
            val json = JSONObject(cachedResponse)
            val data = json.optJSONObject("data")
            // A response with no data object, or data without this key, leaves cancelUrl null or
            // empty, and both cases reach the null return below.
            val cancelUrl = data?.optString("cancelledSessionUrl")
            
            if (cancelUrl.isNullOrEmpty()) {
                Verbose.w("No cancelledSessionUrl in cached response", Verbose.LogTag.SESSION_UPLOAD)
                return null
            }
            
            cancelUrl
        } catch (e: JSONException) {
            Verbose.e("Failed to parse cached verification response: ${e.message}", Verbose.LogTag.SESSION_UPLOAD)
            null
        }
    }

    /**
     * Returns the first successful result of block. With the defaults, it waits 500 ms after the
     * first failure and 1000 ms after the second, and a third failure is rethrown. An
     * UnauthorizedException is rethrown at once, with no wait.
     */
    suspend fun <T> retryWithBackoff(
        maxRetries: Int = 3,
        initialDelayMs: Long = 500,
        block: suspend () -> T
    ): T {
        var currentDelay = initialDelayMs
        var lastException: Exception? = null
        for (attempt in 0 until maxRetries) {
            try {
                return block()
            } catch (e: Exception) {
                lastException = e
                Verbose.w(
                    "Cancel attempt ${attempt + 1}/$maxRetries failed: ${e.message}",
                    Verbose.LogTag.SESSION_UPLOAD
                )
                // Do not retry on unauthorized errors
                if (e is UnauthorizedException) throw e
                // No wait follows the final attempt.
                if (attempt < maxRetries - 1) {
                    delay(currentDelay)
                    currentDelay *= 2 // Exponential backoff
                }
            }
        }
        // Every failed pass sets lastException, so the fallback exception is thrown only when
        // maxRetries is 0 or less and the loop never runs.
        throw lastException ?: Exception("Retry failed with unknown error")
    }

    companion object {
        /**
         * A missing, empty or unparseable value under paramsKey starts the body from an empty
         * object, so the fields below are always present. put replaces any stored keys with the
         * same names.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun buildCancelBody(canceller: SessionCanceller, paramsKey: String, reasonCode: Int): RequestBody {
            // Get stored verification params
            val sharedPref: SharedPreferences? =
                canceller.context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            val requestBody = try {
                val paramsJson = sharedPref?.getString(paramsKey, null)
                if (paramsJson.isNullOrEmpty()) {
                    JSONObject()
                } else {
                    JSONObject(paramsJson)
                }
            } catch (e: Exception) {
                Verbose.e(
                    "Failed to get verification params: $e",
                    Verbose.LogTag.USER_PROPERTIES
                )
                JSONObject()
            }

            val cancelPayload = requestBody.apply {
                put("reasonForCancellation", reasonCode)
                put("deviceId", DeviceInfo.generateUniqueId(canceller.context))
                put("platform", "android")
                put("osVersion", Build.VERSION.RELEASE)
                put("sdkVersion", "3.8.12")
                put("sdkVersionNumber", "629")
            }

            return cancelPayload.toString().toRequestBody("application/json".toMediaType())
        }
    }
}
