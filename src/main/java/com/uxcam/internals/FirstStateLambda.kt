/*
 * Suspends until the lifecycle state is anything but Stopping, then returns that state.
 */
package com.uxcam.internals

import kotlinx.coroutines.flow.first

internal suspend fun SessionManager.awaitNonStopping(): RecorderState {
    return lifecycleManager.state.first { it !is Stopping }
}
