/*
 * Each time it is invoked, returns the factory's remoteConfig, or a new PendingCounter built on a
 * fresh SessionStateManager if that is null.
 */
package com.uxcam.internals

internal class ConfigRepositoryProviderLambda(
    private val factory: SessionContextBuilder
) : () -> PendingCounter {
    override fun invoke(): PendingCounter =
        factory.remoteConfig ?: PendingCounter(SessionStateManager())
}
