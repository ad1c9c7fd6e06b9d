package com.uxcam.internals

/** Why a screen-tag request was not tagged (ActivityGate's checks, naming and de-duplication). */
enum class DenialReason {
    CONFIGURATION_CHANGING,
    BLANK_NAME,
    SDK_NOT_INITIALIZED,
    SESSION_INACTIVE,
    EPOCH_MISMATCH,
    ACTIVITY_NOT_RESUMED,
    ACTIVITY_NOT_FOCUSED,
    DEBOUNCED,
    DUPLICATE_NAME_RECENT,
    DUPLICATE_ACTIVITY,
}
