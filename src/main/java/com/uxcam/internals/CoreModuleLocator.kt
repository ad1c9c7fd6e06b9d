/*
 * On the first call, builds the shared RecordingComponents from the screenshot and screen-action
 * module instances, then returns that stored object on every later call.
 */
package com.uxcam.internals

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

internal abstract class CoreModuleLocator{
  companion object{
    @JvmStatic
    fun getModules(): RecordingComponents {
      if (RecordingComponents.INSTANCE == null) {
        RecordingComponents.INSTANCE =
          RecordingComponents(
            ScreenshotModule.getInstance(),screenActionModule = ScreenActionModule.getInstance())
      }
      return RecordingComponents.INSTANCE!!
    }
  }

}
