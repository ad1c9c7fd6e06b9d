package com.uxcam.internals

import android.content.Context

// Provides the existing SessionStopGateway, or creates one if none is set yet
internal class SessionStopGatewayProvider(
    private val sessionManager: SdkStarter
) : () -> SessionStopGateway {
    /**
     * While recorder is null, each call builds a new SessionStopGateway that is not stored. A null
     * appContext throws IllegalArgumentException.
     */
    override fun invoke(): SessionStopGateway {
        return sessionManager.recorder ?: SessionStopGateway(
            appContext = requireNotNull(sessionManager.appContext) { "SessionStopGateway requires non-null context" },
            sessionLifecycleObserver = sessionManager.lifecycleObserver,
            sessionRepository = sessionManager.sessionRepository,
            lifecycleManager = sessionManager.lifecycleManager
        )
    }
}
