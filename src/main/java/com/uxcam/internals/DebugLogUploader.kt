package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import java.io.File

/**
 * Uploads a session's debug log as its auxiliary file; the uploader deletes it once it is sent.
 */
class DebugLogUploader(
    private val client: LogUploadClient,
    private val payloadBuilder: LogPayloadBuilder
) {
    fun upload(file: File) {
        val payload = payloadBuilder.build()
        if (payload == null) {
            Verbose.debugW("No upload target for debug log: ${file.absolutePath}")
            return
        }
        client.upload(file, payload, null)
    }
}
