/*
 * Receives the encoder's outcome for a ScreenVideoController. On success it records telemetry and
 * an info event, saves a recovery state for the active session, and hands the file to the
 * controller's processor with an EncodingCompletion that finishes the session. On failure it first
 * clears the recovery state. If the controller's encoding flag is set, it marks the session as
 * having no video and releases the waiting ServiceHandler with no file. Otherwise it passes the
 * exception to the controller's own failure handling.
 */
package com.uxcam.internals;

import android.content.Context;

import com.uxcam.ErrorHandler;
import com.uxcam.ServiceHandler;
import com.uxcam.datamodel.DataModelConfig;
import com.uxcam.screenaction.log.Verbose;
import com.uxcam.screenaction.utils.Util;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public final class RecordingListener {

    public final ScreenVideoController controller;

    public RecordingListener(ScreenVideoController screenVideoController) {
        this.controller = screenVideoController;
    }

    public final void onEncodingComplete(File file) {
        // file must not be null: file.length() is called here with no check.
        this.controller.telemetry.recordSessionComplete(true, file.length());
        HashMap hashMap = new HashMap();
        String replace = "[ #event# ]".replace("#event#", "Video Encoding Complete");
        hashMap.put("site_of_error", "ScreenVideoController::EncoderListenerImpl::encodingComplete()");
        hashMap.put("backend", this.controller.encoderBackend.name());
        hashMap.put("file_size", String.valueOf(file.length()));
        EventLogger.logInfo(replace, hashMap);


        Context context = Util.getCurrentApplicationContext();


        if (context != null && this.controller.activeSessionId != null) {
            // A file that CrashSafeFileWrapper finds unusable gives 2, a usable one 1. The fourth
            // argument is false here, while EncodingCompletion later passes true for the same
            // session.
            int uploadState = !CrashSafeFileWrapper.isUsable(file) ? 2 : 1;
            RecoveryNotifier.saveState(context, this.controller.activeSessionId, file, false, uploadState);
        }


        ScreenVideoController screenVideoController = this.controller;
        // EncodingCompletion, built around this listener and the same file, receives the processed
        // result and finishes the session.
        screenVideoController.processor.processAsync(file, screenVideoController.videoConfig, new EncodingCompletion(this, file));

    }

    public final void onEncodingFailed(Exception exc) {

        Context context = Util.getCurrentApplicationContext();
        // The recovery state is cleared on every failure, before either branch runs.
        if (context != null) {
            RecoveryNotifier.clearState(context);
        }

        ScreenVideoController screenVideoController = this.controller;
        // When encoding is set, the session ends here without video. Otherwise
        // handleEncoderFailure below gets the exception.
        if (screenVideoController.encoding) {

            screenVideoController.telemetry.recordSessionComplete(false, 0L);
            // exc.getMessage() may return null, so both the failure reason and the error extra can
            // be null.
            DataModelConfig.videoFailureReason = exc.getMessage();
            DataModelConfig.videoAvailable = false;

            HashMap hashMap = new HashMap();
            String replace = "[ #event# ]".replace("#event#", "Video Encoding Failed - No Fallback");
            hashMap.put("site_of_error", "ScreenVideoController::recordVideoEncodingFailure()");
            EncoderBackend encoderBackend = screenVideoController.encoderBackend;
            hashMap.put("backend", encoderBackend != null ? encoderBackend.name() : "unknown");
            hashMap.put("error", exc.getMessage());
            EventLogger.logError(replace, hashMap);

            Verbose.debugE("Video encoding failed after successful preparation, marking as no video", Verbose.LogTag.SCREEN_RECORDING);


            // Same handshake as EncodingCompletion, but with a null resultFile, so the waiter sees
            // a finished, non-failed run that has no video.
            ErrorHandler errorCallback = this.controller.errorCallback;
            if (errorCallback != null) {
                ServiceHandler serviceHandler = errorCallback.serviceHandler;
                serviceHandler.finished = true;
                serviceHandler.failed = false;
                serviceHandler.resultFile = null;
                CountDownLatch latch = serviceHandler.latch;
                if (latch != null) {
                    latch.countDown();
                }
            }


            return;
        }
        // Reached only when encoding was not set; none of the no-video bookkeeping above runs on
        // this path.
        screenVideoController.handleEncoderFailure(exc);
    }

}
