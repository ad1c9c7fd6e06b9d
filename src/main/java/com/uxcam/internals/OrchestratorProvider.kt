package com.uxcam.internals

/**
 * A function object, so it can serve as a default provider; it always returns
 * UploadQueue.getInstance().
 */
public object OrchestratorProvider : () -> UploadQueue {
    override fun invoke(): UploadQueue {
        return UploadQueue.getInstance()
    }
}
