package com.uxcam.internals;

public final class UntrackingUploadResultHandler implements EventListener {
    public final ModularUploader task;

    public UntrackingUploadResultHandler(ModularUploader task) {
        this.task = task;
    }

    @Override
    public void onSessionChanged(RequestSuccess success) {
        ((TrackedFileRegistry) this.task.fileTracker).untrack(this.task.file);
    }

    @Override
    public void onConfigChanged(RequestFailure failure) {
        ModularUploader.handleFailure(this.task, failure);
    }
}
