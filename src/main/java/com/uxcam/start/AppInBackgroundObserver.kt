package com.uxcam.start

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.uxcam.internals.LifecycleSessionController
import com.uxcam.internals.SessionTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Observes the whole app's lifecycle (ProcessLifecycleOwner): the app moving to the background or
 * back to the foreground is handed to the session's lifecycle controller.
 */
class AppInBackgroundObserver(sessionRepository: SessionTracker) : DefaultLifecycleObserver {

    private val controller = LifecycleSessionController(
        sessionRepository,
        CoroutineScope(Dispatchers.Default),
        SOURCE
    )

    override fun onStart(owner: LifecycleOwner) {
        controller.onForeground(SOURCE)
    }

    override fun onStop(owner: LifecycleOwner) {
        controller.onBackground(SOURCE)
    }

    private companion object {
        const val SOURCE = "ProcessLifecycleOwner"
    }
}
