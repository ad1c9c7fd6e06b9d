/*
 * Runs as a timer task that polls the current activity's orientation while a session is active.
 * When the orientation differs from the one in the shared screenshot state, it stores the new
 * value and emits gesture event 10 with zero coordinates. Any exception, including a failed cast
 * of the current context to Activity, is caught and printed, because an uncaught exception in a
 * TimerTask would stop its Timer.
 */
package com.uxcam;

import android.app.Activity;

import com.uxcam.datamodel.DataModelConfig;
import com.uxcam.screenaction.utils.Util;
import com.uxcam.screenshot.di.ScreenshotModule;
import com.uxcam.screenshot.state.ScreenshotStateHolder;

import java.util.TimerTask;

public final class OrientationChecker extends TimerTask {
    public final ServiceHandler serviceHandler;

    public OrientationChecker(ServiceHandler serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    @Override
    public final void run() {
        try {
            Activity activity = (Activity) Util.getCurrentContext();
            if (DataModelConfig.sessionActive && activity != null) {
                int newOrientation = activity.getResources().getConfiguration().orientation;
                ScreenshotStateHolder screenshotStateHolder = ScreenshotModule.getInstance().getScreenshotStateHolder();

                int orientation = screenshotStateHolder.getOrientation();
                if (orientation != newOrientation) {
                    // While the state holder is waiting to stop, a change is neither stored nor
                    // reported, so the next run sees it again.
                    if (!screenshotStateHolder.isWaitingToStop()) {
                        screenshotStateHolder.setOrientation(newOrientation);
                        serviceHandler.eventTracker.emitGesture(10, 0.0F, 0.0F);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
