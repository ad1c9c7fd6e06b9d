package com.uxcam.screenaction.tracker

import com.uxcam.screenaction.models.GestureData
import com.uxcam.screenaction.models.ScreenAction

/**
 * Makes sure the element recorded with a gesture carries a name.
 */
class GestureUIContentSetter {

    /**
     * A screen action with a blank name is named by the class part of its identifier.
     */
    fun updateGestureWithScreenActionName(gestureData: GestureData) {
        val action = gestureData.screenAction ?: return
        if (action.name.isNullOrBlank()) {
            val className = action.identifierString.substringBefore('#').substringBefore('/')
            gestureData.screenAction =
                ScreenAction(className.substringAfterLast('.'), action.rect, action.uxCamView, action.identifierString)
        }
    }
}
