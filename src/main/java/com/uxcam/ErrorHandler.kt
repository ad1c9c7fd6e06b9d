package com.uxcam

/**
 * Handed to the video recorder with a session: a failure of the recording is passed to the
 * ServiceHandler, so the stop does not wait for a video that will not come.
 */
class ErrorHandler(@JvmField val serviceHandler: ServiceHandler) {

    fun interface Listener {
        fun onError(e: Exception)
    }

    @JvmField
    val listener: Listener = Listener { e -> serviceHandler.onVideoFailed(e) }
}
