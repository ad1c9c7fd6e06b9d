/*
 * Session trigger for a manual start, holding the configuration plus the nullable user properties
 * and activity passed with it.
 */
package com.uxcam.internals

import android.app.Activity
import com.uxcam.datamodel.UXConfig

/** Manual start trigger. */
internal data class ManualTrigger(
    val configuration: UXConfig,
    val userProperties: Map<*, *>?,
    val activity: Activity?,
) : SessionTrigger() {
    override fun toString(): String =
        "Manual(configuration=$configuration, userProperties=$userProperties, activity=$activity)"
}
