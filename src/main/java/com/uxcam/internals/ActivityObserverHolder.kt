/*
 * Wraps a LifecycleSessionController on the default dispatcher so it can be registered as a
 * foreground-state listener.
 */
package com.uxcam.internals

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class ActivityObserverHolder(sessionRepository: SessionTracker) {
    
    val activityObserver = LifecycleSessionController(
        sessionRepository,
        CoroutineScope(Dispatchers.Default),
        "ActivityCountingObserver"
    )
}
