package com.uxcam.internals

class DebugLogSettingsFactory private constructor() : Function0<Any> {
  /**
   * Each call returns the one DebugLogSettings object; the factory itself is shared too.
   */
  override fun invoke() = DebugLogSettings
  companion object {
    val instance = DebugLogSettingsFactory()
  }
}
