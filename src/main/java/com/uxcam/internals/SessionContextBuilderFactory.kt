package com.uxcam.internals

import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.utils.FilePath

internal class SessionContextBuilderFactory(private val parent: DirectUploader) : () -> SessionContextBuilder {
    /**
     * Each call builds a new SessionContextBuilder.
     */
    override fun invoke(): SessionContextBuilder {
        // The cast throws if manifestLazy holds anything but RecordingComponents. A null metrics
        // collector falls back to a new EnvironmentDetector.
        val envProvider = (parent.manifestLazy.value as RecordingComponents).getEnvironmentProvider()
            ?: EnvironmentDetector()
        val settingsStore = (parent.manifestLazy.value as RecordingComponents).getSettingsStore()
        val isNotTest = DataModelConfig.isNotTest
        return SessionContextBuilder(
            parent.appContext,
            settingsStore,
            envProvider,
            FilePath.getRootUrl(true),
            null,
        )
    }
}
