package com.uxcam.internals

/**
 * Failure kinds of uploads, verification and the session lifecycle.
 */
enum class ErrorCode {
    CONFIG,
    VALIDATION,
    INTERNAL_ERROR,
    NETWORK_ERROR,
    PRECONDITION_FAILED,
    VERIFICATION_FAILED,
    INVALID_RESPONSE,
    UNAUTHORIZED,
    RATE_LIMITED,
    SERVER_ERROR,
    UNKNOWN
}
