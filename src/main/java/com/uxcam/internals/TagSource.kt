package com.uxcam.internals

/** Where a screen-tag request came from. */
enum class TagSource {
    LIFECYCLE,
    FRAGMENT_RESUMED,
    SERVICE_HANDLER,
    WINDOW_FOCUS,
}
