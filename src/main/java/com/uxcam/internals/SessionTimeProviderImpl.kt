/*
 * Adapts SessionClock to SessionTimeProvider, converting pause-excluded milliseconds to seconds,
 * so 1500 ms becomes 1.5.
 */
package com.uxcam.internals

import com.uxcam.screenaction.utils.SessionTimeProvider

internal class SessionTimeProviderImpl(private val sessionClock: SessionClock) : SessionTimeProvider {
    override fun getSessionTimeSeconds(): Float {
        return sessionClock.getElapsedMillis() / 1000.0f
    }

    override fun hasStarted(): Boolean = sessionClock.started
}
