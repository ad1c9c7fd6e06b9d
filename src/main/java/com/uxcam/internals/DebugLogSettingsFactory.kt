package com.uxcam.internals

class DebugLogSettingsFactory private constructor() : Function0<Any> {
  /**
   * Each call returns a new DebugLogSettings, while the factory itself is shared.
   */
  override fun invoke() = DebugLogSettings()
  companion object {
    val instance = DebugLogSettingsFactory()
  }
}
