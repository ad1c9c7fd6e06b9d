package com.uxcam.internals

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Uploads one file at a time to the presigned S3 target of its type. The upload tokens are the
 * JSON in jsonContainer (set by the caller), else the S3 config of the verified session. On mobile
 * data the monthly quota is checked first and the sent size is added to the used quota. The result
 * goes to the callback registered under the file's path and to uploadListener.
 */
class ModularUploader(
    val networkManager: NetworkManager,
    val fileUtils: FileUtils,
    val dataUsageTracker: DataUsageTracker,
    val userPropertyManager: EmptyMarker,
    val uploadListener: UploadResultListener? = null,
    fileTracker: TrackedFileRegistry,
    val jsonContainer: JsonContainer
) {
    /** The tracked-file registry; the file is untracked once uploaded. */
    @JvmField
    val fileTracker: TrackedFileRegistry = fileTracker

    /** The file being uploaded. */
    @JvmField
    var file: File? = null

    var backendSessionId: String? = null

    val callbacks: MutableMap<String, UploadResultListener> = ConcurrentHashMap()

    private var context: Context? = null
    private var networkType = ConnectionType.NONE

    fun upload(context: Context, file: File) {
        this.context = context
        this.file = file
        networkType = networkManager.getNetworkType(context)
        if (!dataUsageTracker.canUpload(context, file)) {
            handleFailure(this, RequestFailure(null, "Upload not allowed on this network (mobile data policy or monthly limit)", ErrorCode.PRECONDITION_FAILED, true))
            return
        }
        val tokens = jsonContainer.json ?: DebugLogSettings.getS3Config()
        if (tokens == null) {
            handleFailure(this, RequestFailure(null, "No upload tokens", ErrorCode.CONFIG, true))
            return
        }
        AuxiliaryFileUploader(networkManager, jsonContainer, null).upload(file, tokens, SafeUploadResultHandler(this))
    }

    @Throws(IOException::class)
    fun handleSuccess(success: RequestSuccess) {
        val uploaded = file ?: throw IOException("No file was being uploaded")
        fileTracker.untrack(uploaded)
        if (networkType == ConnectionType.MOBILE) {
            val prefs = PreferencesStore(context)
            prefs.putMobileDataUsed((prefs.prefs?.getLong("mobile_data_used_size", 0L) ?: 0L) + uploaded.length())
        }
        uploadListener?.onSuccess(success)
        callbacks.remove(uploaded.absolutePath)?.onSuccess(success)
    }

    companion object {
        @JvmStatic
        fun handleFailure(task: ModularUploader, failure: RequestFailure) {
            task.uploadListener?.onFailure(failure)
            task.file?.let { task.callbacks.remove(it.absolutePath)?.onFailure(failure) }
        }
    }
}
