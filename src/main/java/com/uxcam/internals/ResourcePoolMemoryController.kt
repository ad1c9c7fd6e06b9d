/*
 * Wraps a ResourcePoolManager and offers a static reportError that logs memory problems through
 * EventLogger.
 */
package com.uxcam.internals

import com.uxcam.screenshot.capture.ResourcePoolManager

/**
 * Holds the [ResourcePoolManager] and reports memory errors of the resource pool.
 */
internal class ResourcePoolMemoryController(val resourcePoolManager: ResourcePoolManager) {
    companion object {
        fun reportError(message: String) {
            val map = HashMap<String, String?>()
            val modifiedEvent = "[ #event# ]".replace("#event#", "Memory")

            map["site_of_error"] = "ResourcePoolMemoryController"
            map["reason"] = message

            // The event name becomes "[ Memory ]", and the map holds the fixed error site plus the
            // caller's message.
            EventLogger.logDebug(modifiedEvent, map)
        }
    }
}
