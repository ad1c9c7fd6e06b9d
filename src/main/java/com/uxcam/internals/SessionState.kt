package com.uxcam.internals

/** The lifecycle state as SessionStateResolver reports it. */
enum class SessionState {
    IDLE,
    VERIFYING,
    VERIFIED,
    ACTIVE,
    STOPPED,
    FAILED
}
