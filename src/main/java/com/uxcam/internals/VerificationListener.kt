package com.uxcam.internals

/**
 * Told whether the backend verified the app key; registered through UXCam.addVerificationListener
 * into SessionTracker.listeners.
 */
interface VerificationListener {
    fun onVerificationSuccess()

    fun onVerificationFailed(errorMessage: String)
}
