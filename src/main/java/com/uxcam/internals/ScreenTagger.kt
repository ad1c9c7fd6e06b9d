/*
 * Passes a screen name to the screen tagging coordinator of the shared RecordingComponents, which
 * tags the current activity in AUTO_FRAGMENT mode with FRAGMENT_RESUMED as the source. Nothing
 * happens when the current context is not an Activity, and any exception from setup or tagging is
 * dropped.
 */
package com.uxcam.internals

import android.app.Activity
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.di.ScreenshotModule

class ScreenTagger(
    uxConfigRepository: UXConfigHolder,
) {
    companion object {
        fun tagScreen(tagScreenName: String) {
            // The as? cast turns any non-Activity context into null, which skips tagging entirely.
            val activity: Activity? = Util.getCurrentContext() as? Activity

            if (activity != null) {
                try {
                    // RecordingComponents is created on first use, as in ScreenContextTracker.
                    if (RecordingComponents.INSTANCE == null) {
                        RecordingComponents.INSTANCE = RecordingComponents(
                            ScreenshotModule.getInstance(),
                            ScreenActionModule.getInstance()
                        )
                    }
                    val sdkComponents = RecordingComponents.INSTANCE!!
                    // The last argument is null, and the preset tag name goes in as the screen
                    // name.
                    sdkComponents.getScreenTaggingCoordinator().tagActivity(
                        activity,
                        ScreenTagMode.AUTO_FRAGMENT,
                        TagSource.FRAGMENT_RESUMED,
                        tagScreenName,
                        null,
                    )
                } catch (e: Exception) {
                    // Tagging failures are ignored
                }
            }
        }
    }

    // Current screen name
    var currentScreenName = ""
}
