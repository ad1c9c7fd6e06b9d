/*
 * Uploads the first matching video file in the current session's screen video directory.
 * uploadSessionVideo gets the file from findSessionVideoFile, registers it with the shared tracker
 * from Singletons and hands it to a newly built ModularUploader. Any Exception on that path is
 * logged rather than thrown. The lookup returns null when the path is null, the directory is
 * missing or is not a directory, listing fails, or no file passes VideoFileNameFilter.
 */
package com.uxcam.internals

import android.content.Context
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.FilePath
import java.io.File

/** Uploads the current session's screen video file. */
class SessionVideoUploader(private val context: Context) {

    /** Sends the current session's screen video file if it exists. */
    fun uploadSessionVideo() {
        try {
            findSessionVideoFile()?.let { videoFile ->
                val isOfflineSession = DataModelConfig.isOfflineSession
                val uploader = ModularUploader(
                        networkManager = NetworkManager(),
                        fileUtils = FileUtils(),
                        dataUsageTracker = DataUsageTracker(NetworkManager()),
                        userPropertyManager = EmptyMarker(),
                        uploadListener = null,
                        fileTracker = Singletons.getInstance(),
                        jsonContainer = JsonContainer(),
                    )
                // This is the same Singletons instance given to the uploader as fileTracker, and
                // the file is tracked before the upload call starts.
                val fileTracker = Singletons.getInstance()
                fileTracker.track(videoFile)
                uploader.upload(context, videoFile)
            }
        } catch (e: Exception) {
            Verbose.debugE(
                "Failed to send current session screen video: ${e.message ?: e.toString()}",
                Verbose.LogTag.SESSION_UPLOAD,
            )
        }
    }

    companion object {
        /**
         * Passed with the session id to FilePath.getScreenVideoImageUrl when resolving the video
         * directory.
         */
        private const val UPLOAD_SCREEN_VIDEO_FLAG = true

        /**
         * Finds the session screen video file.
         *
         * @return The video file if found, null otherwise
         */
        private fun findSessionVideoFile(): File? {
            // Get video directory path for the current session
            val videoPath =
                FilePath.getScreenVideoImageUrl(
                    DataModelConfig.sessionId,
                    UPLOAD_SCREEN_VIDEO_FLAG,
                )

            if (videoPath == null) {
                Verbose.debugW(
                    "Video path is null for session: ${DataModelConfig.sessionId}",
                    Verbose.LogTag.SESSION_UPLOAD,
                )
                return null
            }

            val videoDir = File(videoPath)
            if (!videoDir.exists() || !videoDir.isDirectory) {
                Verbose.debugW(
                    "Video directory does not exist or is not a directory: $videoPath",
                    Verbose.LogTag.SESSION_UPLOAD,
                )
                return null
            }

            // List the video files in the directory and return the first one
            val videoFiles = videoDir.listFiles(VideoFileNameFilter()) ?: return null

            // File.listFiles gives no fixed order, so when several files match, which one comes
            // first depends on the file system.
            return if (videoFiles.size > 0) {
                videoFiles[0]
            } else {
                null
            }
        }
    }
}
