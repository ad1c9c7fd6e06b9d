/*
 * Replaces a view's window callback with a WindowCallbackWrapper around the original one. The
 * view's mWindow field is read by reflection, through a separate getter when the screenshot state
 * reports Flutter. If that field holds a PopupWindow rather than a Window, the failed cast leads
 * to a TouchInterceptor being set on the popup instead. Installation is skipped when the callback
 * is already wrapped or null, when no activity data is available, or when either gesture detector
 * is unset; every failure is logged or printed and the method returns without throwing.
 */
package com.uxcam.internals;

import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.uxcam.screenaction.log.Verbose;
import com.uxcam.screenaction.utils.ReflectionUtil;
import com.uxcam.screenshot.state.ScreenshotStateHolder;

public final class WindowCallbackInstaller implements RecordingMarker {
    public final ScreenshotStateHolder screenshotState;

    public WindowCallbackInstaller(ScreenshotStateHolder screenshotState) {
        this.screenshotState = screenshotState;
    }

    public void installWindowCallback(View view) {
        Window window;
        Window.Callback callback;
        try {
            // isFlutter chooses which reflective getter reads the mWindow field.
            window = !this.screenshotState.isFlutter()
                    ? (Window) ReflectionUtil.getFieldValue("mWindow", view)
                    : (Window) ReflectionUtil.getFieldValueFlutter("mWindow", view);
            if (window == null) return;
            callback = window.getCallback();
        } catch (ClassCastException e) {
            e.printStackTrace();
            try {
                PopupWindow windowPopup = !this.screenshotState.isFlutter()
                        ? (PopupWindow) ReflectionUtil.getFieldValue("mWindow", view)
                        : (PopupWindow) ReflectionUtil.getFieldValueFlutter("mWindow", view);
                if (windowPopup != null) {
                    windowPopup.setTouchInterceptor(new TouchInterceptor());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Skipping an existing wrapper keeps repeated calls from nesting wrappers inside one
        // another.
        if (callback instanceof WindowCallbackWrapper || callback == null) return;

        // Validate prerequisites before installing callback
        ActivityData activityData = null;
        try {
            SessionMarker recording = CoreModuleLocator.getModules().getSessionTracker();
            // A null tracker leaves activityData null, which the check below rejects.
            if (recording != null) {
                activityData = ((SessionTracker) recording).activityData;
            }
        } catch (Exception e) {
            Verbose.debugE(e + "Failed to obtain UXCamActivityData from repository", Verbose.LogTag.DEFAULT);
            return;
        }

        if (activityData == null) {
            Verbose.debugE("CRITICAL: UXCamActivityData is null from repository during window callback install. Sequencing bug.", Verbose.LogTag.DEFAULT);
            return;
        }

        // Validate gesture detectors are initialized and ready
        try {
            // Returning here leaves the original callback in place, so a later call can install
            // once both detectors exist.
            if (((GestureDetectors) CoreModuleLocator.getModules().getGestureDetectors()).tapDetector == null
                    || ((GestureDetectors) CoreModuleLocator.getModules().getGestureDetectors()).swipeDetector == null) {
                Verbose.debugW("Gesture detectors not yet initialized - deferring window callback install. Will retry on next screen setup.", Verbose.LogTag.DEFAULT);
                return;
            }
        } catch (Exception e) {
            Verbose.debugE(e + "Failed to check gesture detector readiness", Verbose.LogTag.DEFAULT);
            return;
        }

        try {
            // The original callback becomes the wrapper's delegate; the last two arguments are
            // passed as null.
            window.setCallback(new WindowCallbackWrapper(callback, activityData, null, null));
            Verbose.debugD("Installed UXWindowCallback for Window with valid activity data and ready detectors", Verbose.LogTag.DEFAULT);
        } catch (ClassCastException e) {
            e.printStackTrace();
            try {
                PopupWindow windowPopup = !this.screenshotState.isFlutter()
                        ? (PopupWindow) ReflectionUtil.getFieldValue("mWindow", view)
                        : (PopupWindow) ReflectionUtil.getFieldValueFlutter("mWindow", view);
                if (windowPopup != null) {
                    windowPopup.setTouchInterceptor(new TouchInterceptor());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
