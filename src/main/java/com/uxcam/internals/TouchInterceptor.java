package com.uxcam.internals;

import android.view.MotionEvent;
import android.view.View;

/**
 * A popup window's touch interceptor: its touches go to the gesture detectors, and the popup
 * still handles them.
 */
public final class TouchInterceptor implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            ActivityData.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
