package com.uxcam.internals

import java.io.IOException
import okhttp3.Response
import org.json.JSONObject

/** Receives the outcome of a verify request (VerifyCallback → VerifyResponseHandler). */
interface ApiResponseListener {
    /** An HTTP 200 with a JSON body; the times are the request's sent and received milliseconds. */
    fun onSuccess(responseJson: JSONObject, startTimeMs: Long, endTimeMs: Long)

    fun onHttpError(response: Response)

    fun onNetworkFailure(exception: IOException)
}
