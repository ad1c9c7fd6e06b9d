/*
 * Provides one shared RecordingComponents built from the screenshot and screen-action module
 * singletons, and reuses it on later calls.
 */
package com.uxcam.internals

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

internal object ScreenCaptureInitializer : () -> RecordingComponents {
    /**
     * Returns the stored INSTANCE if one is set; otherwise it builds one and stores it before
     * returning it.
     */
    override fun invoke(): RecordingComponents =
        RecordingComponents.INSTANCE ?: RecordingComponents(
            screenshotModule = ScreenshotModule.getInstance(),
            screenActionModule = ScreenActionModule.getInstance(),
        ).also { RecordingComponents.INSTANCE = it }
}
