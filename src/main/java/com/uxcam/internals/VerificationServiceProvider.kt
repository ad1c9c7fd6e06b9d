package com.uxcam.internals

internal class VerificationServiceProvider(
    private val owner: DirectUploader,
) : () -> VerificationService {
    /**
     * Reading each lazy's value forces it to initialize. Each cast throws if the lazy holds
     * another type. A null collector falls back to EnvironmentDetector.
     */
    override fun invoke(): VerificationService =
        VerificationService(
            context = owner.appContext,
            settingsStore = (owner.manifestLazy.value as RecordingComponents).getSettingsStore(),
            envProvider = (owner.manifestLazy.value as RecordingComponents).getMetricsCollector()
                ?: EnvironmentDetector(),
            dataUploadService = owner.uploadApiLazy.value as PayloadRecordParser,
            config = owner.configLazy.value as SessionContextBuilder,
        )
}
