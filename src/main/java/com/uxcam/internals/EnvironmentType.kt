package com.uxcam.internals

/** The app build's environment as the verification request reports it. */
enum class EnvironmentType {
    PRODUCTION,
    STAGING,
    DEVELOPMENT,
    CUSTOM
}
