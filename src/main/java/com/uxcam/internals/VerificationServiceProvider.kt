package com.uxcam.internals

internal class VerificationServiceProvider(
    private val owner: DirectUploader,
) : () -> SessionVerifier {
    /**
     * Reading each lazy's value forces it to initialize. A null collector falls back to
     * EnvironmentDetector.
     */
    override fun invoke(): SessionVerifier =
        SessionVerifier(
            context = owner.appContext,
            uxConfigRepository = owner.manifestLazy.value.getSettingsStore(),
            defaultEnvironmentProvider = owner.manifestLazy.value.getEnvironmentProvider()
                ?: EnvironmentDetector(),
            verificationCache = owner.uploadApiLazy.value,
            contextBuilder = owner.configLazy.value,
        )
}
