/*
 * Handles the OkHttp result of a verification request. On a DNS failure it retries once against
 * the given URL; otherwise it reports to an ApiResponseListener. The retry reuses this same
 * callback, and the shared retryFlag prevents a second retry.
 */
package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import java.io.IOException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject

internal class VerifyCallback(
    private val retryFlag: Ref.BooleanRef,
    private val url: String?,
    private val owner: VerificationHasher,
    private val requestBody: RequestBody,
    private val listener: ApiResponseListener
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Only UnknownHostException can retry. For example, a first failure with the flag false
        // and a non-blank url sets the flag and re-enqueues; a second DNS failure then falls
        // through to onNetworkFailure.
        if (e is UnknownHostException) {
            if (!retryFlag.element && !url.isNullOrBlank()) {
                retryFlag.element = true
                val client = owner.network.client
                // The retry posts the original body to url as form-encoded data through the
                // owner's shared client.
                val request = Request.Builder()
                    .url(url)
                    .addHeader(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                    )
                    .post(requestBody)
                    .build()

                val buffer = Buffer()
                request.body?.writeTo(buffer)

                client.newCall(request).enqueue(this)
                return
            }
        }
        listener.onNetworkFailure(e)
    }

    /**
     * Success needs HTTP 200 and a body that parses as JSON. A body that cannot be read is a
     * network failure. Anything else logs up to 500 characters of the body and calls onError.
     */
    override fun onResponse(call: Call, response: Response){
        var bodyStr: String? = null
        val json = try {
            if (response.body == null) {
                null
            } else {
                // string() reads the body. An IOException here is reported as a network failure
                // and returns before onHttpError.
                bodyStr = response.body!!.string()
                runCatching { JSONObject(bodyStr!!) }.getOrNull()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            val message = "[#status#] #method#".replace("#method#", "ApiServiceImpl -> Verify():")
                .replace("#status#", "FAIL")
            TelemetryLogger.logError(message, hashMapOf("site_of_error" to "try { }", "reason" to e.message))
            null
        } catch (e: IOException) {
            listener.onNetworkFailure(e)
            return
        }
        // A 200 with a non-JSON body and JSON with any other code both go to onHttpError.
        if (json != null && response.code == 200) {
            listener.onSuccess(json, response.sentRequestAtMillis, response.receivedResponseAtMillis)
        } else {
            val snippet = bodyStr?.take(500) ?: "<empty>"
            Verbose.e("Verification response error -> code: ${response.code}, body: $snippet", Verbose.LogTag.VERIFY)
            listener.onHttpError(response)
        }
    }
}
