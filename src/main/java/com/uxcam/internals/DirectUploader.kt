/*
 * Uploads one recorded session's files, driven by the persisted manifest for a session ID.
 * finishUpload calls startUpload, which reads the manifest into a fresh UploadSession, requires a
 * backend session ID, marks the session in progress and passes it to uploadSession; finishUpload
 * then reports the outcome to SessionUploadManager. uploadSession sends the data file, then the
 * debug log, then the video, and fetchUploadTokens must fill the uploader's context with verified
 * credentials before each upload call. Per-file success flags are written back to the manifest as
 * each file completes, so a later run skips files already sent.
 */
package com.uxcam.internals

import android.content.Context
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

internal class DirectUploader(internal val appContext: Context) {

  /**
   * Each provider runs on first access to value; manifestLazy's settings store supplies the
   * fallback app key used in fetchUploadTokens.
   */
  internal val manifestLazy = lazy(ScreenCaptureInitializer)
  internal val uploadApiLazy = lazy(PayloadRecordParserProvider(this))
  internal val configLazy = lazy(SessionContextBuilderFactory(this))
  private val uploaderLazy = lazy(VerificationServiceProvider(this))

  /**
   * A blank ID gives InvalidSessionId. A missing manifest or missing backend session ID gives
   * NotReady. The exact NO_S3_TOKENS marker gives NoTokensFailure. Any other failure gives
   * UploadFailed, which keeps the partial-progress flags.
   */
  suspend fun startUpload(sessionId: String): UploadResult {
    if (sessionId.isBlank()) {
      Verbose.debugW("[EXECUTOR] Invalid session ID")
      return InvalidSessionId()
    }
    val manifestFile = ManifestFiles.manifestFile(sessionId)

    val state = ManifestFiles.readManifest(manifestFile)
    if (state == null) {
      Verbose.debugD(", skipping upload")
      return NotReady("Manifest not found")
    }
    // The new session is stamped with the current time and then filled from persisted state, so
    // upload flags from an earlier partial run carry over.
    val session =
      UploadSession(
        System.currentTimeMillis(),
        sessionId,
      )
    state.applyToSession(session)

    if (!session.hasBackendSessionId()) {
      Verbose.debugD("[EXECUTOR] Session $sessionId not ready for upload (status=${session.status})")
      return NotReady("Session not ready for upload: ${session.status}")
    }

    // Both writes happen before any file is sent.
    ManifestFiles.setStatus(sessionId, SessionStatus.IN_PROGRESS)
    ManifestFiles.saveManifest(session)

    val sessionResult = uploadSession(FileUploader(), session)
    if (sessionResult.success) {
      return UploadSuccess(
        sessionResult.hasDataUploaded,
        sessionResult.hasVideoUploaded,
      )
    }

    // Check if the failure was due to missing tokens
    if (sessionResult.errorMessage == "NO_S3_TOKENS") {
      // fetchUploadTokens returns this marker when the verified response has no data.s3 object,
      // and it passes unchanged through uploadFile and uploadSession to reach this check.
      Verbose.debugW("[EXECUTOR] No upload tokens available for session $sessionId - backend declined to provide credentials")
      return NoTokensFailure(sessionId)
    }

    return UploadFailed(
      reason = sessionResult.errorMessage ?: "Upload failed",
      hasDataUploaded = sessionResult.hasDataUploaded,
      hasVideoUploaded = sessionResult.hasVideoUploaded,
    )
  }

  /**
   * Success and ordinary failure are enqueued with their flags, and a missing-token failure is
   * enqueued separately. NotReady and InvalidSessionId are only logged, so nothing is queued for
   * them. The result is returned unchanged.
   */
  suspend fun finishUpload(sessionId: String): UploadResult {
    val result = startUpload(sessionId)
    val queue = SessionUploadManager.getInstance()

    when {
      result is UploadSuccess -> {
        Verbose.debugD("[EXECUTOR] Upload successful for session $sessionId (data=${result.hasDataUploaded}, video=${result.hasVideoUploaded})")
        queue.enqueueUploadResult(success = true, sessionId = sessionId, hasDataUploaded = result.hasDataUploaded, hasVideoUploaded = result.hasVideoUploaded, error = null)
      }

      result is UploadFailed -> {
        Verbose.debugW("[EXECUTOR] Upload failed for session $sessionId: ${result.reason}")
        queue.enqueueUploadResult(success = false, sessionId = sessionId, hasDataUploaded = result.hasDataUploaded, hasVideoUploaded = result.hasVideoUploaded, error = result.reason)
      }

      result is NoTokensFailure -> {
        Verbose.debugW("[EXECUTOR] No tokens available for session $sessionId - terminal failure: Backend verification succeeded but did not provide upload tokens (session may be too old or rejected by policy)")
        queue.enqueueMissingUploadTokens(sessionId)
      }

      result is NotReady -> {
        Verbose.debugD("[EXECUTOR] Session $sessionId not ready: ${result.reason}")
      }

      result is InvalidSessionId -> {
        Verbose.debugW("[EXECUTOR] Invalid input for session $sessionId: Session ID is blank")
      }
    }
    return result
  }

  /**
   * A data failure returns at once, so neither the log nor the video is tried. hasDataUploaded
   * reports only this run: if the manifest already marked data as uploaded, the data step is
   * skipped and the flag stays false.
   */
  suspend fun uploadSession(uploader: FileUploader, session: UploadSession): UploadSessionResult {
    var dataUploaded = false
    val dataFile = session.dataFile
    val shouldDataUpload = session.dataReady && !session.uploadedData && dataFile != null && dataFile.exists() && dataFile.length() > 0
    if (shouldDataUpload) {
      val dataResult = uploadFile(uploader, session, dataFile, UploadFileType.DATA)
      if (!dataResult.success) {
        return UploadSessionResult(success = false, errorMessage = dataResult.errorMessage, hasDataUploaded = false, hasVideoUploaded = false)
      }
      dataUploaded = true
    }

    // The session's debug log goes up with it, to the session's own target; one not sent is left to
    // SessionCleaner and a later verification's debug-log upload (SettingsApplier).
    val debugLog = File(session.sessionFolder, "UXCamDebugLog.log")
    // The debug log is sent only when tokens were set up for it. Its upload result and any
    // exception are ignored and do not affect the session result.
    if (debugLog.exists() && fetchUploadTokens(uploader, session, debugLog) == null) {
      runCatching { uploader.upload(appContext, debugLog) }
    }

    val videoFile = session.videoFile
    val shouldUploadVideo = session.hasVideo && session.videoReady && !session.uploadedVideo && videoFile != null && videoFile.exists() && videoFile.length() > 0
    // A missing, empty, already-sent or not-ready video still counts as success, with
    // hasVideoUploaded false.
    if (!shouldUploadVideo) {
      return UploadSessionResult(success = true, errorMessage = null, hasDataUploaded = dataUploaded, hasVideoUploaded = false)
    }

    // Log encryption status for debugging (state flag vs actual file)
    val uploadFile = videoFile
    // Encryption is judged only by the .zip file name. A mismatch with the videoEncrypted flag is
    // logged but does not stop the upload.
    val isZipFile = uploadFile.name.endsWith(".zip")
    if (session.videoEncrypted && !isZipFile) {
      Verbose.debugW(
        "[EXECUTOR] Video encryption flag mismatch for session ${session.localSessionId}" +
        ": state.isVideoEncrypted=true but file=${uploadFile.name}. Uploading actual file.",
        Verbose.LogTag.SESSION_UPLOAD,
      )
    } else if (!session.videoEncrypted && isZipFile) {
      Verbose.debugW(
        "[EXECUTOR] Video encryption flag mismatch for session ${session.localSessionId}" +
        ": state.isVideoEncrypted=false but file=${uploadFile.name}. Uploading actual file.",
        Verbose.LogTag.SESSION_UPLOAD,
      )
    }

    val videoResult = uploadFile(uploader, session, uploadFile, UploadFileType.VIDEO)
    if (!videoResult.success) {
      return UploadSessionResult(success = false, errorMessage = videoResult.errorMessage, hasDataUploaded = dataUploaded, hasVideoUploaded = false)
    }

    return UploadSessionResult(success = true, errorMessage = null, hasDataUploaded = dataUploaded, hasVideoUploaded = true)
  }

  /**
   * Checks run in order: file present, non-empty, tokens fetched, then upload. For example, a
   * zero-length video yields "File is empty for video" without contacting the backend. Success is
   * reported only when no error message was set.
   */
  suspend fun uploadFile(uploader: FileUploader, session: UploadSession, file: File?, type: UploadFileType): FileUploadResult {
    if (file == null || !file.exists()) {
      return FileUploadResult(success = false, errorMessage = "File missing for ${type.name.lowercase()}")
    }
    if (file.length() <= 0) {
      return FileUploadResult(success = false, errorMessage = "File is empty for ${type.name.lowercase()}")
    }

    val tokenError = fetchUploadTokens(uploader, session, file)
    if (tokenError != null) {
      return FileUploadResult(success = false, errorMessage = tokenError)
    }

    var errorMessage: String? = null
    runCatching {
      uploader.upload(appContext, file = file)
    }.onSuccess { result ->
      when (result) {
        is RequestSuccess -> {
          when (type) {
            // Setting the flag and saving the manifest at once lets uploadSession skip this file
            // on a retry, even if the other file later fails.
            UploadFileType.DATA -> session.uploadedData = true
            UploadFileType.VIDEO -> session.uploadedVideo = true
          }
          ManifestFiles.saveManifest(session)
          errorMessage = null
        }

        is RequestFailure -> {
          errorMessage = result.errorMessage.ifBlank { "Upload failed" }
        }
      }
    }.onFailure { throwable ->
      if (throwable is UploadSkippedException) {
        Verbose.debugD("[EXECUTOR] File skipped for ${type.name.lowercase()}: ${throwable.reason}")
        errorMessage = throwable.reason
        return FileUploadResult(success = false, errorMessage = throwable.reason)
      }
      errorMessage = throwable.message ?: "Upload failed"
    }
    return FileUploadResult(success = errorMessage == null, errorMessage = errorMessage)
  }

  /**
   * Returns null once the uploader's context holds credentials, otherwise an error text. The
   * backend session ID comes from the session, then from the session folder.
   */
  suspend fun fetchUploadTokens(uploader: FileUploader, session: UploadSession, file: File): String? {
    val folder = file.parentFile ?: return "Missing session folder"

    // Use exclusively backend session IDs - no local ID fallback
    val requestSessionId = session.backendSessionId
      ?: Util.getBackendSessionIdByDir(folder)
      ?: ""

    // Hard validation: Fail fast if no backend session ID is available
    if (requestSessionId.isEmpty()) {
      Verbose.debugE("[EXECUTOR] Backend session ID missing for session ${session.localSessionId}. " +
                     "This indicates a bug - upload should not be scheduled without backend ID.",
                     Verbose.LogTag.SESSION_UPLOAD)
      return "Backend session ID unavailable - session should not have been scheduled for upload"
    }

    // Resolve app key by matching the local session ID's suffix against each known key's hash code
    val localSessionId = session.localSessionId ?: file.parentFile?.name
    val appKey = if (localSessionId != null) {
      val baseAppKey = manifestLazy.value.getSettingsStore().config.appKey
      // A key matches when the local ID ends with the decimal text of its hashCode. For a key
      // whose hashCode is 4821, a local ID ending in "4821" selects it. With no match the
      // configured app key is used; with no local ID at all the app key error is returned.
      KnownAppKeys.load().firstOrNull { key ->
        localSessionId.endsWith(key.hashCode().toString())
      } ?: baseAppKey
    } else {
      null
    } ?: return "App key unavailable"

    val verifier = uploaderLazy.value
    when (val result =
      withContext(Dispatchers.IO) {
        ensureTokens(verifier, requestSessionId, appKey)
      }
    ) {
      is VerifiedSettingsSuccess -> {
        val info = result ?: return "No cached verification available"
        val responseJson = info.rawResponse
        // Credentials are read from data.s3 in the raw verification response.
        val s3Json = responseJson?.optJSONObject("data")?.optJSONObject("s3")
        if (s3Json == null) {
          // Backend didn't provide tokens - this is a terminal condition
          // Return special marker so the caller can tell this case apart
          return "NO_S3_TOKENS"
        }
        // Re-parsing the serialized text gives the uploader its own copy, so later changes to its
        // context JSON do not touch the cached response.
        val copy = JSONObject(s3Json.toString())
        val uploadContext = uploader.uploadContext
        uploadContext.jsonContainer.json = copy
        uploadContext.backendSessionId = requestSessionId
        return null
      }

      is VerificationFailure -> return result.message ?: result.reason.name
      else -> return "No cached verification available"
    }
  }
}
