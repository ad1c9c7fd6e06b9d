package com.uxcam.internals

import android.app.Activity
import kotlinx.coroutines.launch

/**
 * A callback invoked when an activity becomes available in the lifecycle.
 * Dispatches the session-start work to the IO scope.
 */
internal class ActivityReadyCallback(
    private val controller: SdkStarter,
    private val request: SessionContext
) : (Activity) -> Unit {

    override fun invoke(activity: Activity) {
        // Returns immediately. The start runs later on ioScope, and MainThreadStartTask then
        // switches to the main thread.
        controller.ioScope.launch {
            MainThreadStartTask(activity, request, controller).run()
        }
    }
}
