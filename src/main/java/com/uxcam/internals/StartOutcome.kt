package com.uxcam.internals

/**
 * Result of one session start in SessionManager: StartSucceeded, StartFailure, StartSkipped or
 * AlreadyInProgress2.
 */
internal sealed class StartOutcome : AbstractRecord()
