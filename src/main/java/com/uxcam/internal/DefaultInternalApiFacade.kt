package com.uxcam.internal

import com.uxcam.screenaction.models.ScreenAction

/**
 * What a cross-platform host hands the SDK: under Flutter the UI element the user touched last,
 * which the gesture tracker attaches to the gesture.
 */
class DefaultInternalApiFacade {
    @Volatile
    var lastScreenAction: ScreenAction? = null
}
