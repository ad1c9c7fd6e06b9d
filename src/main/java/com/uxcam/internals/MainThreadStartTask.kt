/*
 * Runs SdkStarter.beginSession through ActivityStartTask on the main dispatcher. On any failure
 * except cancellation, it clears the recording flag and launches SessionStartFailureHandler on the
 * session state's ioScope without awaiting it.
 */
package com.uxcam.internals

import android.app.Activity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ensures the final session start call runs on the main thread.
 */
internal class MainThreadStartTask(
    private val activity: Activity,
    private val request: SessionContext,
    private val controller: SdkStarter
) {

    suspend fun run() {
        try {
            withContext(Dispatchers.Main) {
                ActivityStartTask(activity, request, controller).run()
            }
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the next catch would
            // swallow cancellation and mark the start failed.
            throw e
        } catch (e: Exception) {
            // Session start failed — mark it as failed
            val state = controller.getSessionState()
            val repo = state.sessionRepository
            repo.recording = false

            val cleanup = SessionStartFailureHandler(state)
            state.ioScope.launch { LifecycleRunner(cleanup::run, "mark start failed").run() }
        }
    }
}
