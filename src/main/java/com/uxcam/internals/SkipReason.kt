package com.uxcam.internals

/** Why a session start was skipped without failing. */
internal enum class SkipReason {
    SESSION_ALREADY_ACTIVE,
    SESSION_START_REJECTED,
    APP_IN_BACKGROUND,
    MANUALLY_STOPPED,
    MULTI_SESSION_DISABLED,
    APP_KEY_KILLED
}
