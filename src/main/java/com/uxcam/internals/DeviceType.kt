package com.uxcam.internals

/**
 * Device class that picks the video quality presets: tablets take the high-quality ones.
 */
internal enum class DeviceType {
    TABLET,
    MOBILE
}
