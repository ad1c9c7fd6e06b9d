package com.uxcam.internals

/**
 * The provider defaults to OrchestratorProvider; any other SessionUploadManager source can be
 * passed in.
 */
internal class OrchestratorHolder(
    val orchestratorProvider: () -> SessionUploadManager = OrchestratorProvider
) {
    companion object {
        private val TAG: String = OrchestratorHolder::class.java.simpleName
    }
}
