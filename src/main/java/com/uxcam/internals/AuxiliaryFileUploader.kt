/*
 * Checks a local file, finds an uploader route for it and hands the file over with an S3 payload,
 * reporting the outcome through an UploadResultListener. A missing file, an empty file or a file
 * with no matching route fails at once with a non-retryable CONFIG error, and nothing is uploaded.
 * Otherwise a start event is logged and an UploadResultHandler wraps the caller's listener, so the
 * result is logged before it is passed on. The router is either injected or built lazily on the
 * first upload.
 */
package com.uxcam.internals

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.json.JSONObject

/**
 * Manages auxiliary file uploads via S3
 */
class AuxiliaryFileUploader(
    val networkManager: NetworkManager,
    s3PayloadProvider: JsonContainer,
    val uploader: FileRouter?,
) {

    /**
     * Built only on first access, and an injected uploader skips the client setup entirely; the
     * fallback client uses 30-second connect, write and read timeouts.
     */
    val lazyUploader: Lazy<FileRouter> = lazy {
        uploader ?: run {
            val httpClient = OkHttpClient.Builder()
                .connectTimeout(
                    30000L,
                    TimeUnit.MILLISECONDS
                )
                .writeTimeout(
                    30000L,
                    TimeUnit.MILLISECONDS
                )
                .readTimeout(
                    30000L,
                    TimeUnit.MILLISECONDS
                )
                .build()

            FileRouter(
                HttpClientHolder(
                    httpClient
                )
            )
        }
    }

    fun upload(
        file: File,
        s3Payload: JSONObject,
        onResult: UploadResultListener?
    ) {
        if (!file.exists()) {
            val errorMsg = "File does not exist: ${file.absolutePath}"
            onResult?.onFailure(
                RequestFailure(
                    null,
                    errorMsg,
                    ErrorCode.CONFIG,
                    false
                )
            )
            return
        }

        if (file.length() == 0L) {
            val errorMsg = "File is empty: ${file.absolutePath}"
            onResult?.onFailure(
                RequestFailure(
                    null,
                    errorMsg,
                    ErrorCode.CONFIG,
                    false
                )
            )
            return
        }

        // A null route means no uploader matches this file, which is reported as a configuration
        // failure rather than a network one.
        val uploader = lazyUploader.value.findRoute(file)
        if (uploader == null) {
            val error = "No uploader found for file type: ${file.name}"
            onResult?.onFailure(
                RequestFailure(
                    null,
                    error,
                    ErrorCode.CONFIG,
                    false
                )
            )
            return
        }

        val fileType = uploader.descriptor.fileType

        // Fills the template to "[START] Auxiliary File Upload: start".
        val infoMsg =
            "[#status#] #method#".replace("#method#", "Auxiliary File Upload: start")
                .replace("#status#", "START")
        val logmapExtra = HashMap<String?, String?>()
        logmapExtra["site_of_error"] = "AuxiliaryFileUploader::upload()"
        logmapExtra["file_name"] = file.absolutePath
        logmapExtra["file_size"] = file.length().toString()
        logmapExtra["file_type"] = "${fileType.name}"
        EventLogger.logInfo(
            infoMsg,
            logmapExtra
        )

        // The handler keeps the file and the chosen uploader so it can log the result and delete
        // some file types after success.
        uploader.upload(
            file,
            s3Payload,
            UploadResultHandler(
                manager = this,
                file = file,
                uploader = uploader,
                callback = onResult,
            )
        )
    }
}
