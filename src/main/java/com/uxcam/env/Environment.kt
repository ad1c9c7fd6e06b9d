package com.uxcam.env

/** Where the app build runs: a store release, a beta (side-loaded) build or a debuggable one. */
enum class Environment {
    RELEASE,
    BETA,
    ALPHA
}
