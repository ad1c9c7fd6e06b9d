package com.uxcam.internals

/** Why a session start failed. */
internal enum class FailureReason {
    INVALID_CONFIGURATION,
    UNKNOWN,
    NETWORK_ERROR,
    PRECONDITION_FAILED,
    VERIFICATION_FAILED,
    USER_OPTED_OUT,
    KEY_IN_USE
}
