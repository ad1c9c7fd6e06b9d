/*
 * Supplies the cancel gateway for SdkStarter as a no-argument function. It reuses an existing
 * gateway or assembles one from the owner's context, session repository and stop gateway, first
 * making sure the shared RecordingComponents singleton exists.
 */
package com.uxcam.internals

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

internal class CancelGatewayFactory(
    val owner: SdkStarter
) : Function0<Any> {

    /**
     * Returns the owner's existingCancelGateway when it is set. Otherwise each call builds a new
     * CancelGateway without storing it. appContext must be non-null, or !! throws.
     */
    override fun invoke(): Any {
        return owner.existingCancelGateway ?: run {
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE = RecordingComponents(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                )
            }
            RecordingComponents.INSTANCE!!

            CancelGateway(
                context = owner.appContext!!,
                sessionRepository = owner.sessionRepository,
                cancelStateManager = CancelStateManager(PreferencesStore(owner.appContext)),
                cancelRepository = SessionCanceller(owner.appContext!!),
                sessionSync = SessionUploadManager.getInstance(),
                cancelEventTracker = CancelEventTracker(TelemetryEventBuilder()),
                sessionManager = (owner.sessionState ?: owner.sessionOperationsLazy.value) as? SessionManager,
                sessionStopper = owner.stopGateway
            )
        }
    }
}
