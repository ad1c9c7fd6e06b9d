package com.uxcam.internals

/** Cached settings whose upload tokens are still valid. */
internal class VerifyOutcomeSuccess(val settings: VerifiedSettingsSuccess) : VerifyOutcome()
