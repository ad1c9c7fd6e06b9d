/*
 * Describes how one kind of uploaded file is sent and read back; toString prints a prefixed label.
 */
package com.uxcam.internals

internal data class FileUploadInfo(
    val extension: String,
    val responseJsonKey: String,  // key inside response JSON
    val contentType: String       // MIME type
) {
    override fun toString(): String =
        "UXCamFileUploadInfo(extension=$extension, responseJsonKey=$responseJsonKey, contentType=$contentType)"
}
