package com.uxcam.internals

/**
 * A function object, so it can serve as a default provider; it always returns
 * SessionUploadManager.getInstance().
 */
internal object OrchestratorProvider : () -> SessionUploadManager {
    override fun invoke(): SessionUploadManager {
        return SessionUploadManager.getInstance()
    }
}
