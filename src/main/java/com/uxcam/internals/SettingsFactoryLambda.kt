package com.uxcam.internals

/**
 * Each call builds a new SessionVerifier from the verifier's current dependencies.
 */
internal class SettingsFactoryLambda(val verifier: SessionVerifier) : () -> SessionVerifier
{
    override fun invoke(): SessionVerifier
    {
        return SessionVerifier(
            verifier.context,
            verifier.uxConfigRepository,
            verifier.defaultEnvironmentProvider,
            verifier.apiServiceProvider,
            verifier.requestBuilder,
            verifier.verificationCache,
            verifier.contextBuilder
        )
    }
}
