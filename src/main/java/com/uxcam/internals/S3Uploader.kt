/*
 * Builds and sends a multipart POST to S3 for one file, driven by a FileTypeDescriptor. upload
 * finds the descriptor's config object in the credentials JSON and turns its url and body into an
 * S3UploadConfig. It lets the descriptor adjust a copy of the form fields, then posts the text
 * fields followed by the file part through the shared OkHttp client. The outcome reaches the
 * caller's listener asynchronously through an S3UploadCallback.
 */
package com.uxcam.internals

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import java.io.File

/**
 * Descriptor-driven upload of one file to S3 using a POST policy read from the
 * credentials JSON under the descriptor's key.
 *
 * A missing or incomplete config is reported to the callback as an
 * `ErrorCode.CONFIG` failure.
 */
class S3Uploader(
    val descriptor: FileTypeDescriptor,
    private val configExtractorFactory: (String) -> JsonKey,
    private val httpUploader: HttpClientHolder
) {

    fun upload(file: File, s3Credentials: JSONObject, callback: UploadResultListener) {
        val extractor = configExtractorFactory(descriptor.jsonKey)
        val configJson = s3Credentials.optJSONObject(extractor.jsonKey)
        var config: S3UploadConfig? = null
        if (configJson != null) {
            // A blank or absent url counts as missing config, as does an absent body object;
            // either case leaves config null.
            val url = configJson.optString("url").takeUnless { it.isBlank() }
            if (url != null) {
                val body = configJson.optJSONObject("body")
                if (body != null) {
                    // A non-numeric or absent value gives null: "201" gives 201, while "" gives
                    // null.
                    val successActionStatus = body.optString("success_action_status").toIntOrNull()
                    val fields = LinkedHashMap<String, String>()
                    // Form fields keep the body's key order, and keys rejected by NotFileKeyFilter
                    // are left out.
                    for (key in body.keys().asSequence().filter(NotFileKeyFilter)) {
                        fields[key] = body.optString(key)
                    }
                    config = S3UploadConfig(url, fields, successActionStatus)
                }
            }
        }

        // The failure is reported synchronously, and no request is sent.
        if (config == null) {
            callback.onFailure(
                RequestFailure(
                    null,
                    "Missing S3 config for ${descriptor.fileType}",
                    ErrorCode.CONFIG,
                    false
                )
            )
            return
        }

        // Mutate a copy so the parsed config's fields stay untouched.
        val formFields = config.formFields.toMutableMap()
        // A preparer such as FormKeyExtensionAppender would turn key abc into abc.mp4 for
        // clip.mp4.
        descriptor.prepareFormFields(formFields, file)
        val uploadRequest = UploadRequest(
            config.url,
            file,
            descriptor.contentTypeProvider(file),
            formFields,
            expectedSuccessCode = config.successActionStatus
        )

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((name, value) in formFields) {
            builder.addFormDataPart(name, value)
        }
        // The file part goes after every text field because S3 POST uploads ignore fields that
        // follow the file. A content type that cannot be parsed becomes a null media type.
        val fileBody = uploadRequest.file.asRequestBody(uploadRequest.contentType.toMediaTypeOrNull())
        builder.addFormDataPart(uploadRequest.fileFieldName, uploadRequest.file.name, fileBody)
        val request = Request.Builder().url(uploadRequest.url).post(builder.build()).build()
        val requestUrl = request.url.toString()
        httpUploader.client.newCall(request)
            .enqueue(S3UploadCallback(callback, requestUrl, uploadRequest, httpUploader))
    }
}
