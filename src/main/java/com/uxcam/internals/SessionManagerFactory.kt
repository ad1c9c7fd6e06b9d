/*
 * Supplies the controller's SessionOperations: the existing sessionState when set, otherwise a new
 * SessionManager assembled from the controller's repositories, providers, lifecycle objects and
 * ioScope. In a new manager, the verifier and the manager share one SessionContextBuilder, the
 * offline queue and cancel state share one PreferencesStore, and the recorder and event listener
 * come from the process-wide RecordingComponents holder.
 */
package com.uxcam.internals

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.utils.FilePath
import com.uxcam.screenshot.di.ScreenshotModule

/**
 * Creates and wires up the session manager and its dependencies.
 * Reuses the shared component holder and frame buffer writer, creating them if missing.
 */
internal class SessionManagerFactory(
    private val controller: SdkStarter
) : () -> SessionOperations {

    /**
     * Returns the existing session state if available. Otherwise, assembles a new
     * session manager instance with all necessary dependencies.
     */
    override fun invoke(): SessionOperations {
        return controller.sessionState ?: run {
            // appContext must be set before the first call that finds sessionState null, or this
            // throws NullPointerException.
            val ctx = controller.appContext!!
            val repo = controller.sessionRepository
            val config = controller.uxConfigRepository
            val defaults = controller.defaultEnvironmentProvider
            // The same builder instance goes to both the verifier and the manager, so both build
            // contexts from the same config, defaults and root URL from FilePath.getRootUrl(true).
            val requestFactory = SessionContextBuilder(
                context = ctx,
                uxConfigRepository = config,
                defaultEnvironmentProvider = defaults,
                fileRootUrl = FilePath.getRootUrl(true),
                null
            )
            val verifier = SessionVerifier(
                context = ctx,
                uxConfigRepository = config,
                defaultEnvironmentProvider = defaults,
                contextBuilder = requestFactory
            )

            // Lazily create the shared component holder
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE = RecordingComponents(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                )
            }
            // SettingsApplier gets its recorder from this shared holder rather than a fresh one,
            // so managers built by separate calls use the holder's recorder.
            val components = RecordingComponents.INSTANCE!!
            val settingsApplier = SettingsApplier(
                context = ctx,
                sessionRepository = repo,
                serviceHandler = components.getSessionRecorder()
            )

            val prefs = PreferencesStore(ctx)
            val sendQueue = OfflineSessionManager(prefs)
            val imagePreferences = CancelStateManager(prefs)

            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE = RecordingComponents(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                )
            }
            val sharedComponents = RecordingComponents.INSTANCE!!
            // Lazily create the shared frame buffer writer
            var frameWriter = sharedComponents.sessionEventEmitter
            // The emitter is stored back on the shared holder, so a later call that builds another
            // manager reuses it as sessionListener instead of making a new one.
            if (frameWriter == null) {
                frameWriter = SessionEventEmitter()
                sharedComponents.sessionEventEmitter = frameWriter
            }
            SessionManager(
                context = ctx,
                verificationService = verifier,
                settingsApplier = settingsApplier,
                sessionRepository = repo,
                uxConfigRepository = config,
                contextBuilder = requestFactory,
                offlineSessionManager = sendQueue,
                sessionListener = frameWriter,
                stateHolder = controller.lifecycleObserver,
                cancelStateManager = imagePreferences,
                lifecycleManager = controller.lifecycleManager,
                ioScope = controller.ioScope
            )
        }
    }
}
