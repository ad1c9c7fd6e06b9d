package com.uxcam.internals

/** The two phases of Initializing: the session context first, then the activity. */
enum class InitializationPhase {
    CONTEXT,
    ACTIVITY
}
