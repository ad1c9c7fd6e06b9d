package com.uxcam.internal

/** The one DefaultInternalApiFacade the Flutter host and the SDK share. */
object FlutterFacade {
    private val facade = DefaultInternalApiFacade()

    @JvmStatic
    fun getInstance(): DefaultInternalApiFacade = facade
}
