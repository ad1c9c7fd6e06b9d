package com.uxcam.internals

/** NEW for a session's first verification, REVERIFY for an offline session verified later. */
enum class SessionStage {
    NEW,
    REVERIFY
}
