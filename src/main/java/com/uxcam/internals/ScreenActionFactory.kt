/*
 * Each call builds a new GestureTracker from the owner's action provider, capture controller and
 * gesture config.
 */
package com.uxcam.internals

internal class ScreenActionFactory(private val owner: RecordingComponents) : Function0<Any> {
  override fun invoke() = GestureTracker(
    owner.screenActionModule.screenActionProvider,
    owner.getScreenshotCaptureController(),
    owner.getGestureConfig(),
  )
}
