package com.uxcam.internals

import android.app.Activity
import android.view.MotionEvent

/**
 * The running session's hold on the app's activities (UXCamActivityData): while the session
 * tracker holds one, window callbacks are wrapped, view roots are read, and the touches reach the
 * gesture detectors.
 */
class ActivityData {
    companion object {
        private val detectors: GestureDetectors
            get() = CoreModuleLocator.getModules().getGestureDetectors() as GestureDetectors

        /** Gives the gesture detectors the activity's context; [fresh] replaces the ones there were. */
        @JvmStatic
        fun attach(activity: Activity, fresh: Boolean) {
            val gestureDetectors = detectors
            if (fresh) {
                gestureDetectors.tapDetector = null
                gestureDetectors.swipeDetector = null
            }
            gestureDetectors.updateContext(activity)
        }

        @JvmStatic
        fun onTouchEvent(event: MotionEvent) {
            detectors.onTouchEvent(event)
        }
    }
}
