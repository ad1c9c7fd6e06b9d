package com.uxcam.internals

/**
 * Each call builds a new SessionConfig from the verifier's current dependencies.
 */
class SettingsFactoryLambda(val verifier: VerificationService) : () -> SessionConfig
{
    override fun invoke(): SessionConfig
    {
        return SessionConfig(
            verifier.context,
            verifier.uxConfigRepository,
            verifier.defaultEnvironmentProvider,
            verifier.apiServiceProvider,
            verifier.requestBuilder
        )
    }
}
