/*
 * Callable that sets a fixed recording offset on a controller and ignores a null controller.
 */
package com.uxcam.internals

internal class RecordingOffsetLambda(val absoluteTimeStamp: Long) : (ScreenVideoController?) -> Unit {
    override fun invoke(screenVideoController: ScreenVideoController?) {
        screenVideoController?.setRecordingOffset(absoluteTimeStamp)
    }
}
