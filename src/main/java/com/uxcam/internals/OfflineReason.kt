package com.uxcam.internals

/** Why a session runs offline, without a backend session id. */
enum class OfflineReason {
    NETWORK_ERROR
}
