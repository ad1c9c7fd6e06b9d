/*
 * Handles one ModularUploader request's result: success untracks the task's file in its
 * TrackedFileRegistry, and failure passes the task and failure to ModularUploader.handleFailure.
 */
package com.uxcam.internals;

public final class UntrackingUploadResultHandler implements UploadResultListener {
    public final ModularUploader task;

    public UntrackingUploadResultHandler(ModularUploader task) {
        this.task = task;
    }

    @Override
    public void onSuccess(RequestSuccess success) {
        ((TrackedFileRegistry) this.task.fileTracker).untrack(this.task.file);
    }

    @Override
    public void onFailure(RequestFailure failure) {
        ModularUploader.handleFailure(this.task, failure);
    }
}
