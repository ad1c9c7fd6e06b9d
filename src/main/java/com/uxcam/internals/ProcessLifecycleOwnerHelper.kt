package com.uxcam.internals

import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose

/** Registers the session's background observer with the process lifecycle (AppObserverRegistrar). */
object ProcessLifecycleOwnerHelper {

    /** False when the process lifecycle is not on the class path; a failed registration throws. */
    @JvmStatic
    fun addObserverToLifecycle(sessionRepository: SessionTracker): Boolean {
        try {
            Class.forName("androidx.lifecycle.ProcessLifecycleOwner")
        } catch (e: ClassNotFoundException) {
            return false
        }
        AppObserverRegistrar.registerObserver(sessionRepository)
        return true
    }

    @JvmStatic
    fun attach(sessionRepository: SessionTracker) {
        try {
            addObserverToLifecycle(sessionRepository)
        } catch (e: Exception) {
            Verbose.debugW(ErrorFormatter.format(e, StringBuilder("Failed to register the process lifecycle observer: ")))
        }
    }
}
