package com.uxcam.internals

import android.app.Activity

/**
 * Starts the session for an activity that is ready.
 */
internal class ActivityStartTask(
    private val activity: Activity,
    private val request: SessionContext,
    private val controller: SdkStarter
) {

    suspend fun run() {
        // Does not switch threads itself; MainThreadStartTask runs it on Dispatchers.Main.
        SdkStarter.beginSession(activity, request, controller)
    }
}
