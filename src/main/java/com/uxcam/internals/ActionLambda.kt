/*
 * Starting registers the held session context through the owner's session operations.
 */
package com.uxcam.internals

internal class ActionLambda(
    val owner: SdkStarter,
    val action: SessionContext
) {

    suspend fun start() {
        owner.sessionOperations.registerSession(action)
    }
}
