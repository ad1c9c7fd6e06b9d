package com.uxcam.internals

/**
 * Why a session is cancelled; code is what the backend and the manifest store.
 */
enum class CancelReason(val code: Int) {
    UNKNOWN(0),
    API_CALL(1),
    DATA_FILTER(2),
    ALREADY_IN_BACKGROUND(3),
    TECH_FAULT(4)
}
