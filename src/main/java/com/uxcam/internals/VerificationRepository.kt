package com.uxcam.internals

import android.content.Context

/**
 * The repository layer of verification: holds the request parameters and the HTTP client
 * (repositoryCache) that SessionVerifyCoroutine sends a verify request with.
 */
internal class VerificationRepository(private val context: Context) {
    val repositoryCache = RepositoryCache(
        context,
        deviceMetadata(),
        VerificationHasher(HttpClientHolder()),
        Placeholder(),
        PendingCounter(SessionStateManager())
    )

    /**
     * Each verification starts from the device's current metadata, so the parameters a
     * re-verification loaded for an older session are not sent again.
     */
    fun onVerificationStart(appKey: String) {
        repositoryCache.cachedResponse = deviceMetadata().metadataJson
    }

    private fun deviceMetadata(): DeviceMetadata {
        val modules = CoreModuleLocator.getModules()
        return DeviceMetadata(context, modules.getEnvironmentProvider(), modules.getSettingsStore())
    }
}
