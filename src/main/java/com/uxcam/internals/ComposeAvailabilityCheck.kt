/*
 * Reports whether Compose can be used. It first asks a helper class by reflection, and if that
 * lookup or call throws, it checks whether ComposeView loads without being initialized.
 */
package com.uxcam.internals

class ComposeAvailabilityCheck private constructor() : Function0<Boolean> {
  override fun invoke(): Boolean {
    // Prefer module-provided check; fallback to direct class presence
    return try {
      val clazz = Class.forName("com.uxcam.screenaction.utils.ComposeAvailability")
      val method = clazz.getMethod("isComposeAvailable")
      (method.invoke(null) as? Boolean) ?: false
    } catch (e: Throwable) {
      try {
        Class.forName("androidx.compose.ui.platform.ComposeView", false, this::class.java.classLoader)
        true
      } catch (e1: Throwable) {
        false
      }
    }
  }
  companion object {
    val instance = ComposeAvailabilityCheck()
  }
}
