package com.uxcam.internals

import android.content.Context

/** Creates the verify endpoint's repository that a SessionVerifier sends its requests through. */
internal class ApiServiceProvider {
    fun create(context: Context): VerificationRepository = VerificationRepository(context)
}
