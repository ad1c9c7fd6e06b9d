package com.uxcam

/**
 * Values fixed for the whole process: the cross-platform framework the app runs on ("flutter",
 * "react-native", ...; empty for a native app) and the tagger name of screens the SDK tags itself.
 */
object SessionConstants {
    @JvmField
    var framework: String = ""

    const val TAGGER = "uxcam"
}
