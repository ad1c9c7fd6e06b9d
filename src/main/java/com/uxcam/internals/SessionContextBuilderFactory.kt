/*
 * Builds a new SessionContextBuilder on each call from the parent uploader's appContext, its
 * manifest's settings store and environment provider, and the root URL that FilePath returns for
 * true.
 */
package com.uxcam.internals

import com.uxcam.screenaction.utils.FilePath

internal class SessionContextBuilderFactory(private val parent: DirectUploader) : () -> SessionContextBuilder {
    override fun invoke(): SessionContextBuilder {
        // A null metrics collector falls back to a new EnvironmentDetector.
        val envProvider = parent.manifestLazy.value.getEnvironmentProvider()
            ?: EnvironmentDetector()
        val settingsStore = parent.manifestLazy.value.getSettingsStore()
        return SessionContextBuilder(
            parent.appContext,
            settingsStore,
            envProvider,
            FilePath.getRootUrl(true),
            null,
        )
    }
}
