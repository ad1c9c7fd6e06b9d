/*
 * Adapts upload callbacks to a ModularUploader task. Failures go straight to the uploader's static
 * failure handler, while a success runs the task's post-processing; if that throws IOException,
 * the success becomes a non-retry validation failure routed through the same handler and is also
 * logged as a telemetry event with the file path.
 */
package com.uxcam.internals;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

public final class SafeUploadResultHandler implements UploadResultListener {
    public final ModularUploader task;

    public SafeUploadResultHandler(ModularUploader task) {
        this.task = task;
    }

    @Override
    public void onSuccess(RequestSuccess success) {
        try {
            task.handleSuccess(success);
        } catch (IOException e) {
            // A null message falls back to fixed text so the wrapped failure always has a
            // description; the telemetry error field below still takes the raw message.
            String safeMsg = e.getMessage() != null ? e.getMessage() : "Upload post-processing failed";
            RequestFailure wrapped = new RequestFailure(null, safeMsg, ErrorCode.VALIDATION, false, e, null, Collections.emptyMap(), null);
            ModularUploader.handleFailure(task, wrapped);
            String event = "[#status#] #method#"
                    .replace("#method#", "File Upload: post-success handling failed")
                    .replace("#status#", "FAIL");
            // A task without a file is reported as "unknown".
            String fileName = task.file != null ? task.file.getAbsolutePath() : "unknown";
            HashMap<String, String> props = new HashMap<>();
            props.put("file_name", fileName);
            props.put("error", e.getMessage());
            TelemetryLogger.logEvent(event, props);
        }
    }

    @Override
    public void onFailure(RequestFailure failure) {
        ModularUploader.handleFailure(task, failure);
    }
}
