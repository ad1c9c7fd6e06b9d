/*
 * Wraps a caller's upload listener for auxiliary files. Each success or failure is logged as an
 * event with the file path and response details, then forwarded to the caller if one was given.
 * After a successful upload, icon and debug-log files are deleted before the caller is told.
 */
package com.uxcam.internals

import java.io.File

class UploadResultHandler(
    val manager: AuxiliaryFileUploader,
    val file: File,
    val uploader: S3Uploader,
    val callback: UploadResultListener?
) : UploadResultListener {

    override fun onSuccess(result: RequestSuccess) {
        val infoMsg =
            "[#status#] #method#".replace("#method#", "Auxiliary File Upload: success")
                .replace("#status#", "SUCCESS")
        val eventInfo = HashMap<String?, String?>()
        eventInfo["file_name"] = file.absolutePath
        eventInfo["response_code"] = result.responseCode.toString()
        // A missing etag is logged as an empty string.
        eventInfo["etag"] = result.etag ?: ""
        EventLogger.logInfo(
            infoMsg,
            eventInfo
        )

        // Files of these types are deleted once uploaded
        val fileType = uploader.descriptor.fileType
        // The result of delete is ignored.
        if (fileType == FileType.ICON || fileType == FileType.DEBUG_LOG) {
            file.delete()
        }
        callback?.onSuccess(result)
    }

    override fun onFailure(result: RequestFailure) {
        val infoMsg =
            "[#status#] #method#".replace("#method#", "Auxiliary File Upload: failed")
                .replace("#status#", "FAIL")
        val eventInfo = HashMap<String?, String?>()
        eventInfo["file_name"] = file.absolutePath
        // A missing response code is logged as -1.
        eventInfo["response_code"] = (result?.responseCode ?: -1).toString()
        eventInfo["error"] = result.errorMessage
        eventInfo["retryable"] = result.isRetryable.toString()
        EventLogger.logError(
            infoMsg,
            eventInfo
        )

        callback?.onFailure(result)
    }

}
