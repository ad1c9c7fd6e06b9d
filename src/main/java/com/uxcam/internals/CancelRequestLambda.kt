/*
 * Suspends the caller until a cancel-session POST completes, bridging OkHttp's callback API to a
 * suspend call. On each invoke it builds the form body, wraps the continuation in a
 * CancelCallback, passes that to a VerifyCallback, and enqueues the request on a fresh client
 * holder. CancelCallback resumes the coroutine with Unit or an exception.
 */
package com.uxcam.internals

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref

class CancelRequestLambda(
    private val client: SessionCanceller,
    private val sessionId: String,
    private val reason: CancelReason,
    private val url: String,
) {
    suspend operator fun invoke() =
        suspendCancellableCoroutine<Unit> { continuation ->
            try {
                // Body building is inside the try, so a failure here resumes the coroutine with
                // that exception instead of escaping.
                val body = SessionCanceller.buildCancelBody(client, sessionId, reason.code)
                val httpClientHolder = HttpClientHolder()
                val verificationHasher = VerificationHasher(httpClientHolder)
                val cancelResponse = CancelCallback(sessionId, continuation)
                val verifyCallback = VerifyCallback(Ref.BooleanRef(), null, verificationHasher, body, cancelResponse)
                val request =
                    Request
                        .Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .post(body)
                        .build()
                // enqueue returns at once; the coroutine stays suspended until the continuation is
                // resumed.
                httpClientHolder.client.newCall(request).enqueue(verifyCallback)
            } catch (e: Exception) {
                // Skips resuming a continuation that is already cancelled or resumed.
                if (continuation.isActive) continuation.resumeWithException(e)
            }
        }
}
