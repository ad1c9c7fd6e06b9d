package com.uxcam.internals

/**
 * Cancel state of one session in CancelGateway.
 */
enum class CancelGatewayState {
    IDLE,
    CANCELLING,
    CANCELLED,
    FAILED
}
