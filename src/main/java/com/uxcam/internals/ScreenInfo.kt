package com.uxcam.internals

/**
 * Captures metadata about a single screen/window/dialog layer.
 */
data class ScreenInfo(
    val screenName: String,                       // e.g., "checkout_screen", "compose_dialog"
    val activityId: Int,                          // System.identityHashCode(activity)
    val isUserTagged: Boolean,                    // Tagged manually
    val isFragment: Boolean,                      // Is this a Fragment-based UI?
    val isDialog: Boolean,                        // Is this a dialog/popup layer?
    val isCompose: Boolean,                       // Is this Jetpack Compose-based?
    val taggingMode: ScreenTagMode,               // How this screen was tagged
    val taggedAt: Long,                           // System.currentTimeMillis()
    val isComplete: Boolean                       // false while tagging in progress
)
