package com.uxcam.internals

/** How a screen name was given: by the activity itself, by a fragment (or the tag call), or by hand. */
enum class ScreenTagMode {
    AUTO,
    AUTO_FRAGMENT,
    MANUAL,
}
