package com.uxcam.internals

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Reports the outcome of one presigned POST: the expected status (or any 2xx when none is
 * given) is a success carrying the ETag; any other status or a network error is a failure.
 */
internal class S3UploadCallback(
    private val listener: UploadResultListener,
    private val requestUrl: String,
    private val request: UploadRequest,
    private val httpUploader: HttpClientHolder
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        listener.onFailure(
            RequestFailure(null, e.message ?: "Upload failed", ErrorCode.NETWORK_ERROR, true, e, requestUrl = requestUrl)
        )
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val headers = it.headers.toMap()
            val expected = request.expectedSuccessCode
            if (if (expected != null) it.code == expected else it.isSuccessful) {
                listener.onSuccess(RequestSuccess(it.code, it.header("ETag"), headers))
            } else {
                listener.onFailure(
                    RequestFailure(
                        it.code,
                        "Upload of ${request.file.name} failed with HTTP ${it.code}",
                        if (it.code >= 500) ErrorCode.SERVER_ERROR else ErrorCode.VALIDATION,
                        it.code >= 500 || it.code == 429,
                        null,
                        it.body?.string(),
                        headers,
                        requestUrl
                    )
                )
            }
        }
    }
}
