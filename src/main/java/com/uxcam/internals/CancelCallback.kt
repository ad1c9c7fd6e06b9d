/*
 * Turns the result of a cancel-session HTTP call back into a suspended coroutine. A success
 * resumes it with Unit. An HTTP error or a network failure resumes it with an exception the
 * suspended caller can catch. CancelRequestLambda builds one per request around its continuation
 * and hands it to a VerifyCallback.
 */
package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Response
import org.json.JSONObject

class CancelCallback(
    private val sessionId: String,
    private val continuation: CancellableContinuation<Unit>,
) : ApiResponseListener {
    override fun onSuccess(
        json: JSONObject,
        startTime: Long,
        endTime: Long,
    ) {
        Verbose.i("Cancel session succeeded for $sessionId", Verbose.LogTag.SESSION_UPLOAD)
        // This resume has no isActive check, unlike the two failure paths below.
        continuation.resume(Unit)
    }

    override fun onHttpError(response: Response) {
        val message = "Cancel session failed with code ${response.code}: ${response.message}"
        Verbose.w(message, Verbose.LogTag.SESSION_UPLOAD)

        // Status 401 maps to UnauthorizedException so callers can tell an auth failure from other
        // errors; for example, 500 becomes RequestFailedException.
        val exception =
            if (response.code == 401) {
                UnauthorizedException(message)
            } else {
                RequestFailedException(message)
            }

        // Only resume if the continuation is still active
        if (continuation.isActive) {
            continuation.resumeWithException(exception)
        }
    }

    override fun onNetworkFailure(exception: IOException) {
        val message = "Cancel session network failure: ${exception.message}"
        Verbose.w(message, Verbose.LogTag.SESSION_UPLOAD)

        if (continuation.isActive) {
            // The IOException is kept as the cause, so its stack trace survives the wrapping.
            continuation.resumeWithException(NetworkException(message, exception))
        }
    }
}
