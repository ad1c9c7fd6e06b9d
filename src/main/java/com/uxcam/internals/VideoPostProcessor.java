/*
 * Turns a finished recording into its final upload file. process may remux the raw file, may
 * encrypt the result, deletes the superseded source, hands the final File to the job's complete
 * method and then logs a completion event. Work runs either inline through process or queued
 * through processAsync on one background thread. Any exception skips the remaining steps and
 * switches to recovery. Recovery reports the error, records a failed session on the owner's
 * recorder telemetry and restarts video recording.
 */
package com.uxcam.internals;

import android.content.Context;

import com.uxcam.screenaction.log.Verbose;
import com.uxcam.screenaction.utils.FilePath;
import com.uxcam.screenaction.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class VideoPostProcessor {

    /**
     * A single worker thread, so queued jobs run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Returns at once and discards the Future; failures are handled inside process on the worker
     * thread and never reach the caller.
     */
    public final void processAsync(final File file, final VideoConfig config, final EncodingCompletion job) {
        executor.submit(() -> process(file, config, job));
    }

    /**
     * Never throws: every Exception is caught and turned into an error event, plus recovery when a
     * job is given.
     */
    public final void process(File file, VideoConfig config, EncodingCompletion job) {
        File finalInputFile = file;
        File deleteFile = null;

        try {
            // Remux runs only for a file that CrashSafeFileWrapper accepts; otherwise the input
            // goes on unchanged to encryption and completion.
            if (file != null && CrashSafeFileWrapper.isValid(file)) {
                // The target is config.outputFile when a config is given, else a screen file named
                // by FilePath in the input's own directory.
                File finalFile = config != null ? config.outputFile : file.getParentFile() != null ? new File(file.getParentFile(), FilePath.getScreenFileName(Boolean.TRUE)) : null;
                File remuxedFile = Remuxer.remux(file, finalFile);

                // A null or missing result becomes an IOException, so the failure path runs
                // instead of completing the job with a bad file.
                if (remuxedFile == null || !remuxedFile.exists()) {
                    throw new IOException("Remux failed");
                }

                finalInputFile = remuxedFile;
                // The source is marked here but deleted only after encryption, so a throw from
                // remux or encryption leaves it on disk.
                deleteFile = file;
            }

            if (config != null && config.encrypted && finalInputFile.exists()) {
                finalInputFile = processEncryption(finalInputFile);
            }

            if (deleteFile != null && deleteFile.exists()) {
                deleteFile.delete();
            }

            if (job != null) {
                // The job receives the last file produced: the remuxed file, the encrypted
                // archive, or the original input.
                job.onComplete(finalInputFile);
            }

            // The event carries the encryption flag and the final file's length in bytes, which
            // File.length reports as 0 for a missing file.
            HashMap<String, String> params = new HashMap<>();
            String event = "[ #event# ]".replace("#event#", "Video Post-Processing Complete");
            params.put("site_of_error", "VideoPostProcessor::process()");
            params.put("encrypted", String.valueOf(config != null && config.encrypted));
            params.put("final_file_size", String.valueOf(finalInputFile.length()));

            EventLogger.logEvent(event, params);
        } catch (Exception t) {
            String siteOfError = "VideoPostProcessor::process()";
            String reason = t.getMessage();

            EventBuilder eventBuilder = new EventBuilder().start(siteOfError);
            eventBuilder.put("reason", reason);
            eventBuilder.send(2);

            // The recovery steps need the job: telemetry records a failed session with the source
            // file's length, recording restarts when an application context exists, and the error
            // is reported if a handler is set.
            if (job != null) {
                Verbose.debugE("Video post-processing failed: " + (t.getMessage() != null ? t.getMessage() : t.toString()), Verbose.LogTag.SCREEN_RECORDING);

                job.listener.controller.telemetry.recordSessionComplete(false, job.outputFile.length());
                Context context = Util.getCurrentApplicationContext();
                if (context != null) {

                    // Recording resumes from the same file only when the crash_safe_video flag is
                    // on and the job's file still passes validation; otherwise a plain start is
                    // issued.
                    if (FeatureFlags.isEnabled("crash_safe_video") && CrashSafeFileWrapper.isValid(job.outputFile)) {
                        RecoveryNotifier.saveState(context, job.listener.controller.activeSessionId, job.outputFile, false, VideoRecoveryState.TYPE_RAW_H264);
                    } else {
                        RecoveryNotifier.clearState(context);
                    }
                }
                if (job.listener.controller.errorCallback != null) {
                    job.listener.controller.errorCallback.listener.onError(t);
                }
            }
        }
    }

    /**
     * Encrypts the file with VideoEncryptor, deletes both the input and the encryptor's
     * exportFolder, then logs an event. The returned path is always video.zip in the input's
     * directory, and its existence is not checked here.
     */
    public static File processEncryption(File file) throws IOException, JSONException {
        VideoEncryptor encryptor = new VideoEncryptor(file);
        encryptor.encrypt();

        Util.deleteRecursive(file);
        Util.deleteRecursive(encryptor.exportFolder);

        HashMap<String, String> params = new HashMap<>();
        String event = "[ #event# ]".replace("#event#", "Video Encryption Complete");
        params.put("site_of_error", "VideoPostProcessor::processEncryption()");
        EventLogger.logEvent(event, params);

        return new File(file.getParentFile(), "video.zip");
    }
}
