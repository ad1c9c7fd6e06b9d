package com.uxcam.internals

internal class VerificationServiceProvider(
    private val owner: DirectUploader,
) : () -> SessionVerifier {
    /**
     * Reading each lazy's value forces it to initialize. Each cast throws if the lazy holds
     * another type. A null collector falls back to EnvironmentDetector.
     */
    override fun invoke(): SessionVerifier =
        SessionVerifier(
            context = owner.appContext,
            uxConfigRepository = (owner.manifestLazy.value as RecordingComponents).getSettingsStore(),
            defaultEnvironmentProvider = (owner.manifestLazy.value as RecordingComponents).getEnvironmentProvider()
                ?: EnvironmentDetector(),
            verificationCache = owner.uploadApiLazy.value as PayloadRecordParser,
            contextBuilder = owner.configLazy.value as SessionContextBuilder,
        )
}
