package com.uxcam.internals

/** What asked for a session start: ManualTrigger, InternalTrigger, NewSession or ForegroundResume. */
internal sealed class SessionTrigger

/** An explicit request for a new session; unlike the other triggers it overrides a manual stop. */
internal object NewSession : SessionTrigger() {
    override fun toString(): String = "NewSession"
}

/** The app came back to the foreground; it starts only with multi-session recording enabled. */
internal object ForegroundResume : SessionTrigger() {
    override fun toString(): String = "ForegroundResume"
}
