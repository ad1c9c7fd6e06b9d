package com.uxcam.internals

import android.content.Context
import java.io.File
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Facade for file uploads.
 * Provides a coroutine-friendly API wrapping ModularUploader.
 *
 * Usage:
 * ```
 * fileUploader.upload(context, file)
 * ```
 */
internal class FileUploader {

    private val modularUploader = ModularUploader(
        NetworkManager(),
        FileUtils(),
        DataUsageTracker(NetworkManager()),
        EmptyMarker(),
        null,
        TrackedFileRegistry.lazyInstance.value,
        JsonContainer()
    )

    /** The uploader, whose jsonContainer takes the session's upload tokens. */
    val uploadContext: ModularUploader get() = modularUploader

    private val fileTracker: TrackedFileRegistry = TrackedFileRegistry.lazyInstance.value

    /**
     * Uploads a file using coroutines.
     * Suspends until upload completes or fails.
     *
     * @param context Application context
     * @param file File to upload
     * @return RequestSuccess or RequestFailure result
     */
    suspend fun upload(context: Context, file: File): Any? {
        // Suspends until the callback, registered under the file's absolute path, resumes it with
        // a RequestSuccess or RequestFailure.
        return suspendCancellableCoroutine { continuation ->
            val callback = CancellableUploadCallback(continuation)

            // The callback is registered before upload starts, so a result reported during the
            // call can be found by path. Any throw is rethrown from upload.
            try {
                // Track the file
                fileTracker.track(file)

                // Add callback to modular uploader's callback map
                modularUploader.callbacks[file.absolutePath] = callback

                // Start upload
                modularUploader.upload(context, file)
            } catch (e: Throwable) {
                if (continuation.isActive) {
                    continuation.resumeWithException(e)
                }
            }
        }
    }
}
