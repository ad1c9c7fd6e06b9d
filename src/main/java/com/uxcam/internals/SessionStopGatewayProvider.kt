package com.uxcam.internals

import android.content.Context

// Provides the existing SessionStopGateway, or creates one if none is set yet
internal class SessionStopGatewayProvider(
    private val sessionManager: SdkStarter
) : () -> SessionConfig2 {
    /**
     * While recorder is null, each call builds a new SessionConfig2 that is not stored. A null
     * appContext throws IllegalArgumentException.
     */
    override fun invoke(): SessionConfig2 {
        return sessionManager.recorder ?: SessionConfig2(
            appContext = requireNotNull(sessionManager.appContext) { "SessionStopGateway requires non-null context" },
            sessionLifecycleObserver = sessionManager.lifecycleObserver,
            sessionRepository = sessionManager.sessionRepository,
            lifecycleManager = sessionManager.lifecycleManager
        )
    }
}
