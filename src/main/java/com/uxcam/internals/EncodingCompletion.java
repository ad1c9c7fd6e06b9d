/*
 * Finishes a recording once post-processing yields a result file. It saves a recovery state for
 * the active session and passes the file to the controller's upload step. It then marks the
 * waiting ServiceHandler finished with that file and releases its latch, and last clears the
 * recovery state. The RecordingListener it holds is its only route to the shared
 * ScreenVideoController, its session id, video config and error callback.
 */
package com.uxcam.internals;

import android.content.Context;

import com.uxcam.ErrorHandler;
import com.uxcam.ServiceHandler;
import com.uxcam.screenaction.log.Verbose;
import com.uxcam.screenaction.utils.Util;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public final class EncodingCompletion {

    public final RecordingListener listener;
    public final File outputFile;

    public EncodingCompletion(RecordingListener listener, File outputFile) {
        this.listener = listener;
        this.outputFile = outputFile;
    }

    public final void onComplete(File resultFile) {
        Context context = Util.getCurrentApplicationContext();

        if (context != null && listener.controller.activeSessionId != null) {
            // A name ending in .zip selects TYPE_ZIP; any other name, or a null file, selects
            // TYPE_MP4.
            int videoType = (resultFile != null && resultFile.getName().endsWith(".zip")) ? VideoRecoveryState.TYPE_ZIP : VideoRecoveryState.TYPE_MP4;
            RecoveryNotifier.saveState(context,
                    listener.controller.activeSessionId, resultFile, true, videoType);
        }

        ScreenVideoController screenVideoController = listener.controller;
        screenVideoController.notifyUploadOrchestrator(resultFile, screenVideoController.videoConfig.encrypted);

        ErrorHandler errorCallback = listener.controller.errorCallback;
        if (errorCallback != null) {
            ServiceHandler serviceHandler = errorCallback.serviceHandler;
            serviceHandler.finished = true;
            serviceHandler.failed = false;
            serviceHandler.resultFile = resultFile;

            // The handler fields are set before the count-down, so they are already in place when
            // a thread blocked on the latch resumes.
            CountDownLatch latch = serviceHandler.latch;
            if (latch != null) {
                latch.countDown();
            }

            if (resultFile != null) {
                String absPath = resultFile.getAbsolutePath();
                Verbose.i("Video encoding complete: " + absPath,
                        Verbose.LogTag.SCREEN_RECORDING);
            }
        }

        // Runs whether or not a state was saved above, and whether or not resultFile is null.
        if (context != null) {
            RecoveryNotifier.clearState(context);
        }
    }

}
