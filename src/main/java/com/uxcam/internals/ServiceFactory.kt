package com.uxcam.internals

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

internal class ServiceFactory(
    val owner: SdkStarter
) : Function0<Any> {

    /**
     * Returns the owner's eventBuffer when it is set. Otherwise each call builds a new
     * CancelGateway without storing it. appContext must be non-null, or !! throws.
     */
    override fun invoke(): Any {
        return owner.eventBuffer ?: run {
            // Makes sure the shared components exist before the gateway's dependencies are
            // created.
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE = RecordingComponents(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                )
            }
            RecordingComponents.INSTANCE!!

            CancelGateway(
                context = owner.appContext,
                sessionConfig = owner.sessionRepository,
                prefs = PreferenceHolder(PreferencesStore(owner.appContext)),
                gateCheck = SessionCanceller(owner.appContext!!),
                draftReleaser = UploadQueue.getInstance(),
                eventTracker = CancelEventTracker(TelemetryEventBuilder()),
                stateReleaser = owner.sessionState,
                backendReleaser = owner.backendReleaser
            )
        }
    }
}
