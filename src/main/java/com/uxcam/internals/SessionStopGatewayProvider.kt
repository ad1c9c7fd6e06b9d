package com.uxcam.internals

import android.content.Context

// Provides the existing SessionStopGateway, or creates one if none is set yet
internal class SessionStopGatewayProvider(
    private val starter: SdkStarter
) : () -> SessionStopGateway {
    /**
     * While existingStopGateway is null, each call builds a new SessionStopGateway that is not stored. A null
     * appContext throws IllegalArgumentException.
     */
    override fun invoke(): SessionStopGateway {
        return starter.existingStopGateway ?: SessionStopGateway(
            appContext = requireNotNull(starter.appContext) { "SessionStopGateway requires non-null context" },
            sessionLifecycleObserver = starter.lifecycleObserver,
            sessionRepository = starter.sessionRepository,
            lifecycleManager = starter.lifecycleManager
        )
    }
}
