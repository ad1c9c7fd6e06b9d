package com.uxcam.internals

/**
 * Result of one session start in SessionManager: StartSucceeded, StartFailure, StartSkipped or
 * StartAlreadyInProgress.
 */
internal sealed class StartOutcome : AbstractRecord()
