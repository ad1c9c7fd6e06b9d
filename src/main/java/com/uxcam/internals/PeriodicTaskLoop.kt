package com.uxcam.internals

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Ticks the session recorder periodically while the given scope remains active.
 */
internal class PeriodicTaskLoop(val owner: JobHolder) {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            if (RecordingComponents.INSTANCE == null) {
                RecordingComponents.INSTANCE =
                    RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
            }

            // Ticks once per loop and then waits owner.tickIntervalMs milliseconds. Cancelling the scope
            // ends the loop at the next check or during the delay.
            RecordingComponents.INSTANCE!!.getSessionRecorder().tick()

            delay(owner.tickIntervalMs.toLong())
        }
    }
}
