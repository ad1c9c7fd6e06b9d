package com.uxcam.internals

internal class ConfigRepositoryProviderLambda(
    private val factory: SessionRequestFactory
) : () -> ConfigRepositoryInt {
    /**
     * Without a remote config, each call builds a new repository over a fresh ConfigDataSource.
     */
    override fun invoke(): ConfigRepositoryInt =
        factory.remoteConfig ?: ConfigRepositoryInt(ConfigDataSource())
}
